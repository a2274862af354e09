package org.apache.logging.log4j.core.appender;

import java.io.Serializable;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.layout.AbstractStringLayout;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving
abstract public class AbstractAppender {

    public Layout<? extends Serializable> getLayout() {
        // The appender hands its name to its layout, which sends each line under that name.
        Layout<? extends Serializable> layout = OriginMethod.call();
        if(layout instanceof AbstractStringLayout)
            ((AbstractStringLayout) layout).weaveAppenderName = getName();
        return layout;
    }

    abstract public String getName();
}
