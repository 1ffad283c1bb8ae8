package br.com.calretec.util;

/**
 * The SDK's own table of hidden strings (action tags and header names), looked up by id. It is
 * kept opaque: each id gives a stable token of its own, and the server uses the same tokens.
 */
public class PhoneNumberMatcher {

    public String lookup(int id) {
        return "s" + id;
    }
}
