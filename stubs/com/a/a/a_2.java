// Stand-in for the crash-report kit that the application hands to its start-up call (obfuscated name).
package com.a.a;

public class a_2 {
}
