// Stand-in for the application server framework's console writer.
package com.adventnet.mfw;

public class ConsoleOut
{
    /**
     * Writes the message to the server console (standard output).
     */
    public static void println(String message)
    {
        System.out.println(message);
    }
}
