/*
 * Program entry point; it builds a new MainView and calls create on it.
 */
package com.syneza.modeller;

public class Main {
    public static void main(String[] args) {
        new MainView().create();
    }
}
