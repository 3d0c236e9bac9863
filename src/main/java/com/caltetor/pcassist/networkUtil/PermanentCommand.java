/*
 * One outgoing command and its payload, kept in the send queue.
 */
package com.caltetor.pcassist.networkUtil;

class PermanentCommand {

    public int command = 0;
    public byte[] data = null;
    public PermanentCommand(int c, byte[] d){
        command = c;
        data = d;
    }
}
