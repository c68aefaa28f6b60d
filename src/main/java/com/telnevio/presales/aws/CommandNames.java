/*
 * Option long names used by OptionBuilder; interface fields are implicitly public static final, so
 * implementors use them unqualified.
 */
package com.telnevio.presales.aws;

public interface CommandNames {

    final String COMMAND = "command";
    final String KEY_FILE = "key-file";
    final String OUTPUT = "output";
    final String INSTANCE_TYPE = "instance-type";
    final String AMI_ID = "ami-id";
    final String STACK_ID = "stack-id";
    final String NAME = "name";
    final String HELP = "help";
    final String SECURITY_GROUP_ID = "security-group-id";
}
