/*
 * Contract for one startup step: run with a Context, and report whether it is enabled.
 */
package app.startup;

import android.content.Context;

/**
 * 建议在Initializer::initialize(Context)中实现软件包的初始化和启动逻辑
 */

public abstract class Initializer {
    public abstract void initialize(Context ctx);

    public abstract boolean isEnabled();
}
