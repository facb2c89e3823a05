/*
 * Subclass of GameActivity that adds no members and inherits its behavior unchanged.
 */
package com.synerio.recargasnauta.activities;

public class GamePortraitActivity  extends GameActivity {
}
