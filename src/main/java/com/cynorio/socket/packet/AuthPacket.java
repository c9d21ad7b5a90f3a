/*
 * Carries the login and password as given, under type "auth"; AuthActivity trims the login before
 * building it.
 */
package com.cynorio.socket.packet;

/**
 * The driver's sign-in.
 */
public class AuthPacket extends Packet {

    public final String login;
    public final String password;

    public AuthPacket(String login, String password) {
        super("auth");
        this.login = login;
        this.password = password;
    }
}
