/*
 * Holds either a response or an I/O failure; both start null.
 */
package com.solmetro.gd.http;

import java.io.IOException;

import okhttp3.Response;

final class ResponseHolder {
    Response response = null;
    IOException failure = null;
}
