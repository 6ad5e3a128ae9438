package com.torbera.NY511.ui;

/*
 * Marker interface for views that scroll horizontally.
 */
public interface IHorizontallyScrollable
{

}
