// Stand-in for React Native's ViewManager: this module makes none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
