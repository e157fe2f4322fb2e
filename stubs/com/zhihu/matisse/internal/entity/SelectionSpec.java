/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * The settings of the current pick; here only the image engine the caller gave.
 */
package com.zhihu.matisse.internal.entity;

import com.zhihu.matisse.engine.ImageEngine;

public final class SelectionSpec {

    private static final SelectionSpec INSTANCE = new SelectionSpec();

    public ImageEngine imageEngine;

    private SelectionSpec() {
    }

    public static SelectionSpec getInstance() {
        return INSTANCE;
    }
}
