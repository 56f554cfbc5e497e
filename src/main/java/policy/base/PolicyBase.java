/*
 * Abstract policy base joining the coroutine base class and contract, built from application
 * rules.
 */
package policy.base;

import rules.ApplicationRules;

import coroutines.CoroutineBase;
import coroutines.CoroutineContract;

public abstract class PolicyBase extends CoroutineBase implements CoroutineContract {

    private PolicyBase() {
    }

    public PolicyBase(ApplicationRules rules) {
        this();
    }
}
