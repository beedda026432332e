// Stand-in for the ST Caplink host: a device command, named by getSupportedCommands.
package com.telratec.st_caplink.bo;

public class Command {
}
