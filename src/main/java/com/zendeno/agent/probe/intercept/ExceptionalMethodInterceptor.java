/*
 * Registered under the name exceptional, this interceptor supplies no interception methods of its
 * own and, on each method enter, only calls Agent.enterExceptionalMethod.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.config.InterceptAnnotation;
import com.zendeno.agent.probe.config.InterceptSpec;
import com.zendeno.api.agent.probe.InterceptionMethod;

@InterceptAnnotation(registration = @InterceptSpec(name = "exceptional", flags = 6144))
public class ExceptionalMethodInterceptor extends BaseInterceptor 
{
    public InterceptionMethod[] getInterceptionMethods()
    {
        return null;
    }
    
    public void recordEnter(Class clazz, Object object)
    {
        Agent.enterExceptionalMethod();
    }

}
