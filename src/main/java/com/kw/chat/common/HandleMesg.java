/*
 * Holds a sender nick, room and tresc, each set to an empty string.
 */
package com.kw.chat.common;

public class HandleMesg {
    public String fromNick;
    public String room;
    public String tresc;

    public HandleMesg() {
        this.fromNick = "";
        this.room = "";
        this.tresc = "";
    }
}
