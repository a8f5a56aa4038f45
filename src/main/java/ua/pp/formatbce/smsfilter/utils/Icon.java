/*
 * Maps a fixed set of icons to single glyph characters of an icon font, read from the flaticon.css
 * asset. Each constant holds the CSS class suffix that keys one shared static map, so
 * initSymbolsMap must run before getSymbol returns anything but its fallback.
 */
package ua.pp.formatbce.smsfilter.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public enum Icon {
    DOWN("chevron-sign-down"),
    UP("up-chevron-button"),
    LIGHT_BULB("light-bulb-with-filament"),
    LOCK("locked-padlock"),
    UNLOCK("unlocked-padlock"),
    PERSON("profile"),
    DELETE("rubbish-bin-delete-button"),
    SEND("send-button");

    private String name;
    /**
     * Filled only by initSymbolsMap and keyed by class name without the .flaticon- prefix.
     */
    private static Map<String, String> symbolsMap = new HashMap<>();

    Icon(String name) {
        this.name = name;
    }

    /**
     * Returns "N" when the map has no entry, as before initSymbolsMap runs or when the CSS lacks
     * this class.
     */
    public String getSymbol() {
        String symbol = symbolsMap.get(name);
        return symbol != null ? symbol : "N";
    }

    /**
     * For each line starting with .flaticon-, splitting on colons gives the selector part, which
     * yields the name, and a quoted part, whose text from two characters past the first quote up
     * to the last quote is decoded as hex; e.g. a quoted \f101 yields f101, read as 0xf101. Read
     * errors are printed and keep whatever was parsed so far.
     */
    public static void initSymbolsMap(Context context) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open("flaticon.css")));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(".flaticon-")) {
                    String icon = null;
                    Integer cssSymbol = null;
                    for (String s : line.split(":")) {
                        if (s.startsWith(".flaticon-")) {
                            icon = s.replace(".flaticon-", "");
                        } else {
                            int index = s.indexOf("\"");
                            if (index > 0) {
                                int lastIndex = s.lastIndexOf("\"");
                                cssSymbol = Integer.decode("0x" + s.substring(index + 2, lastIndex));
                            }
                        }
                    }
                    // Lines lacking either the name or the code are skipped; the code is cast to a
                    // single char.
                    if(icon != null && cssSymbol != null) {
                        symbolsMap.put(icon, String.valueOf((char) cssSymbol.intValue()));
                    }
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
