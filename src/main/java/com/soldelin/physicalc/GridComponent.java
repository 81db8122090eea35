/*
 * Base that keeps the button grid and Android context a component is built with; both are fixed at
 * construction and only read afterwards.
 */
package com.soldelin.physicalc;

import android.content.Context;

public abstract class GridComponent {
    private final ButtonGrid grid;
    private final Context context;

    public GridComponent(ButtonGrid grid, Context context) {
        this.grid = grid;
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    public final ButtonGrid getGrid() {
        return this.grid;
    }
}
