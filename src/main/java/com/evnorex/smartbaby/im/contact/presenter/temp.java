/*
 * Declares an empty public class with no fields or methods.
 */
package com.evnorex.smartbaby.im.contact.presenter;

public class temp {
}
