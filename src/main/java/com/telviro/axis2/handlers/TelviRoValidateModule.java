package com.telviro.axis2.handlers;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

/**
 * Module lifecycle hooks for the validation handler. Every hook is empty; all work happens in
 * TelviRoValidateHandler, which reads its settings from service parameters rather than from
 * policy.
 */
public class TelviRoValidateModule implements Module {
	
    /**
     * Called on engaging to a particular configuration.
     *
     * @param axisDescription
     * @throws AxisFault
     */
    public void engageNotify(AxisDescription axisDescription) throws AxisFault {
    }

    /**
     * Called when this module is applied to a particular configuration
     *
     * @param policy
     * @param axisDescription
     * @throws AxisFault
     */
    public void applyPolicy(Policy policy,
                            AxisDescription axisDescription)
            throws AxisFault {
    }

    /**
     * This method will be called on global engagement
     *
     * @param configurationContext
     * @param axisModule
     * @throws AxisFault
     */
    public void init(ConfigurationContext configurationContext,
                     AxisModule axisModule)
            throws AxisFault {
    }

    /**
     * Called on system shutdown.
     *
     * @param configurationContext
     * @throws AxisFault
     */
    public void shutdown(ConfigurationContext configurationContext)
            throws AxisFault {
    }

    /**
     * @param assertion Policy assertion
     * @return boolean
     */
    public boolean canSupportAssertion(Assertion assertion) {
        // No WS-Policy assertions are understood, so this module never claims support for any
        // policy.
        return false;
    }
}
