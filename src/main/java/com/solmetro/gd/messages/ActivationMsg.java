package com.solmetro.gd.messages;

public class ActivationMsg {

    public String _delegateAppId = null;
    public String _nonce = null;

    @Override
    public String toString() {
        // Only a fixed name is returned, so logging this message never prints the nonce.
        return "ActivationMsg";
    }
}
