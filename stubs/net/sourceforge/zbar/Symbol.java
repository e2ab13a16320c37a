/*
 * Stand-in for the ZBar Android SDK's decoded symbol (net.sourceforge.zbar): the text it holds.
 */
package net.sourceforge.zbar;

public class Symbol {

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
