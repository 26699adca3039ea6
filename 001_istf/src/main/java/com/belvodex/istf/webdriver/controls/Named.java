package com.belvodex.istf.webdriver.controls;

/**
 * This is very basic iface which all controls should implement
 * <p>
 * It tells System that control has a proper name which distinguishes it from others
 * <p>
 * <b>Ideally</b> all controls should have their names in order to log actions properly
 * <p>
 * Also, names of controls can passed from {@link TestData}
 */
public interface Named {
    /**
     * get the human readable name from the control
     * 
     * @return name which distinguishes this control from others
     */
    String getName();
}
