package com.solmetro.gd.remote;

/**
 * The SRA handler that talks to the remote service.
 */
public interface RemoteSraHandler extends com.solmetro.gd.sra.SraHandler {
}
