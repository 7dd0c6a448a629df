/*
 * Registers an image control variant under the tag name Logo, so the factory creates it when that
 * element is read and it is saved under that tag. All other behaviour is inherited from
 * ImageControl.
 */
package com.syrovia.editor.label.control;

import com.syrovia.editor.DzFactory;
import com.syrovia.editor.DzSerializer;
import com.syrovia.editor.label.manager.EnvironmentManager;

/**
 * 标志图片控件，保存为 Logo 元素。
 */
public class LogoControl extends ImageControl {
    /**
     * The creator links the class with the tag name and builds instances from the environment
     * passed in, cast to EnvironmentManager.
     */
    protected static final DzFactory.ClassCreator CREATOR = new DzFactory.ClassCreator(LogoControl.class, new DzSerializer.DzSerializeClass() {
        @Override
        public String getTagName() {
            return "Logo";
        }

        @Override
        public Object createInstance(DzSerializer.DzEnvironment environment) {
            return new LogoControl((EnvironmentManager) environment);
        }
    });

    public LogoControl(EnvironmentManager environmentManager) {
        super(environmentManager);
    }

    @Override
    public DzFactory.ClassCreator getCreator() {
        return CREATOR;
    }
}
