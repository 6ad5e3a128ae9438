/*
 * Declares an empty public class with no fields or methods.
 */
package com.torbera.NY511.ui;

public class ScreenFactory {
    
}
