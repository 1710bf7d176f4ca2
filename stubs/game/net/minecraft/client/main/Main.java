// Stand-in for the game (a host program that is not rebuilt here): it prints each argument it was
// started with, java.library.path and java.class.path, then exits 0. Compile it into
// versions/<id>/<id>.jar of a game root to launch it as that instance's client jar.
package net.minecraft.client.main;

public class Main {
    public static void main(String[] args) {
        for (String a : args) System.out.println(a);
        System.out.println("java.library.path=" + System.getProperty("java.library.path"));
        System.out.println("java.class.path=" + System.getProperty("java.class.path"));
    }
}
