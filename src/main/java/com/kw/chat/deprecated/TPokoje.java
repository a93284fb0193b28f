/*
 * An empty class with no fields or methods.
 */
package com.kw.chat.deprecated;

public class TPokoje {
}
