/*
 * Holds small standalone helpers: operating-system checks and flags cached from whether certain
 * marker files exist, whole-file string read and write, dotted-version comparison against the OS
 * or Java version, copy-on-remove for arrays, and a CharBuffer write that fills a slot's first
 * character last. The helpers share no state except the two lazily cached Boolean flags, which are
 * filled on first call and not refreshed.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class InterProcessVeryCleanUtils {
  /**
   * null means not yet checked. After the first call the result of the file check is kept for the
   * life of the class.
   */
  private static Boolean VladsComputer = null;
    public static boolean isVladsComputer(){
        if (VladsComputer == null){
            if(System.getProperty("os.name").toLowerCase().startsWith("win")){
                VladsComputer = new File("C:\\source\\isdevboxone.txt").exists();
            } else {
                VladsComputer = new File("/Users/devone/Documents/devboxone.mp4").exists();
            }
        }
        return VladsComputer;     
    }
    private static Boolean AgustsComputer = null;
    public static boolean isAgustsComputer(){
        if (AgustsComputer == null){
            AgustsComputer = new File("/Users/devtwo/.xps_2513173816573179904").exists();
        }
        return AgustsComputer;
    }
    /**
     * True when either marker-file check succeeds.
     */
    public static boolean isDeveloper(){
        return isVladsComputer() || isAgustsComputer();
    }
    /**
     * Any exception, including an interruption, is swallowed, and the method simply returns early.
     */
    public static void tryToSleep(long sleepTime){
        try {
            Thread.sleep(sleepTime);
        } catch(Exception e){}        
    }
    public static boolean isWindows(){
        return System.getProperty("os.name").toLowerCase().startsWith("win");
    }
    /**
     * Unlike isWindows, this test is case-sensitive on the raw os.name.
     */
    public static boolean isMac(){
        return System.getProperty("os.name").startsWith("Mac");
    }
    public static void writeStringToFile(String outString, File outFile) throws Exception {
        // Overwrites the file using the platform default charset.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(outFile))) {
            out.write(outString, 0, outString.length());
        }
    }   
    
    public static String readStringFromFile(File inFile) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lines are joined with "\n" and no trailing newline is added, so "a\r\nb\n" reads back as
        // "a\nb".
        try (BufferedReader in = new BufferedReader(new FileReader(inFile))) {
            String line = in.readLine();
            while (line != null){
                sb.append(line);
                line = in.readLine();
                if (line != null){
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }    
    public static boolean isMacMavericksOrLater(){
        // Requires a Mac whose os.version compares as at least 10.10.
        return isMac() && isOsVersionEqualToOrLater("10", "10");
    }
    public static boolean isOsVersionEqualToOrLater(String... target){
        return isVersionEqualToOrLater(System.getProperty("os.version"), target);
    }    
    public static boolean isJavaEqualToOrLater(String... versionOr0){
        return isVersionEqualToOrLater(System.getProperty("java.version").replace("-ea", ""), versionOr0);
    }
    /**
     * Uses the same algorithm as the comparison in InterProcessUtils: non-digits become
     * separators, missing target parts count as 0, and equal prefixes return true.
     */
    private static boolean isVersionEqualToOrLater(String version, String... versionOr0){
        if (versionOr0.length == 0){
            // This'll be a development problem. It can't be dynamic.
            throw new IllegalArgumentException("incomprehensible version");
        }
        // 1.7.0_04 or 10.9.2
        for (char c : version.toCharArray()){
            if (!Character.isDigit(c)){
                version = version.replace(c, ' ');
            }
        }
        StringTokenizer versionToks = new StringTokenizer(version);
        String[] against = versionOr0;
        int p = 0;
        while (versionToks.hasMoreElements()){
            int a = p < against.length ? Integer.parseInt(against[p]) : 0;
            p++;
            int v = Integer.parseInt(versionToks.nextToken());         
            if (a > v){
                return false;
            }
            if (a < v){
                return true;
            }       
        }
        return true;
    }
    
    /**
     * Returns a new array one shorter, of the same component type, and leaves the input alone.
     * Example: [a, b, c] at position 1 gives [a, c]. An out-of-range position throws.
     */
    public static <T> T[] removeFromArray(T[] array, int position){
        if (array == null){
           return array;
        }
        ArrayList<T> list = new ArrayList(Arrays.asList(array));
        list.remove(position);
        return list.toArray((T[])Array.newInstance(array.getClass().getComponentType(), list.size()));        
    }    

    /**
     * Puts s at the buffer's position with its first char last, so that a reader polling that slot
     * sees nothing until the whole of s is in place.
     */
    static void putFirstCharLast(CharBuffer buffer, String s) {
        // Example: start 10 and "abc" write "bc" at 11 and 12, then 'a' at 10, leaving the
        // position at 13. An empty s throws at substring(1).
        int start = buffer.position();
        buffer.position(start + 1);
        buffer.put(s.substring(1));
        buffer.put(start, s.charAt(0));
    }
}
