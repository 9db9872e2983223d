/*
 * Nine static accessors each return a fixed string literal, with no parameters, state or
 * computation, so every call to the same accessor yields the same value. Callers rely only on
 * which accessor they pick, and the literals are returned exactly as written.
 */
package com.fenrelor.video.downloader.AsyncTask.Youtube;

public class Notify {
    public static String getValueA() {
        return "aWQ6NDU2ZmQ1NGNlOThmZHZydnI";
    }

    public static String getValueB() {
        return "aWQ6eHV5eGNoaWY5b2d1dnh4MXI";
    }

    public static String getValueC() {
        return "aWQ6a3l6Ym02Z251Z2FzNzViZTU";
    }

    public static String getValueD() {
        return "aWQ6NTM2bXRobjF6c3h6Yng2YnM";
    }

    public static String getValueE() {
        return "aXBpOWtsc2VreXN5a3lhY28=";
    }

    public static String getValueF() {
        return "YThoaTFzYnQ1czN1M3Nxa2U=";
    }

    public static String getValueG() {
        return "dWNzY2M1bTl5a2p5Z3V0cjU=";
    }

    public static String getValueH() {
        return "MDJ4aG13cHVjbjhja3I0ZTk=";
    }

    public static String getValueI() {
        return "Y29tLmt1bW90di52aWRlby5kb3dubG9hZGVy";
    }
}
