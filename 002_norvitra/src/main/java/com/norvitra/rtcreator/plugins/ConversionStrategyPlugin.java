/*
 * Declares a plugin contract that supplies a conversion strategy along with its name and numeric
 * id.
 */
package com.norvitra.rtcreator.plugins;

import com.norvitra.common.plugin.Plugin;
import com.norvitra.rtcreator.gui.ConversionStrategy;

public interface ConversionStrategyPlugin extends Plugin {

    ConversionStrategy getConversionStrategy();

    String getStrategyName();

    int getStrategyId();

}
