/*
 * Calls methods by name through reflection. callStatic and callStaticWithArgs target static
 * methods, and callInstance targets a method on a given object. All of them resolve the method
 * through findMethod, which searches the class and then its superclasses for an exact
 * parameter-type match. Found methods are made accessible before invoke, so private ones can be
 * called. A count mismatch or an unfound method returns null, the same as a method that returns
 * null.
 */
package com.adsdk.admob

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ReflectionUtils {

    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun callStatic(cls: Class<*>, fnName: String): Any? {
        return callStaticWithArgs(cls, fnName, arrayOf(), arrayOf())
    }

    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun callStaticWithArgs(cls: Class<*>, fnName: String, params: Array<Class<*>>, args: Array<Any?>): Any? {
        // Parameter types and arguments must pair up one to one; otherwise nothing is looked up or
        // invoked.
        if (params.size != args.size) return null
        val fn = findMethod(cls, fnName, params)
        var res: Any? = null
        if (fn != null) {
            fn.isAccessible = true
            // For a static method, invoke ignores the receiver, so passing the Class object has no
            // effect.
            res = fn.invoke(cls, *args.copyOf())
        }
        return res
    }

    @JvmStatic
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun callInstance(obj: Any, fnName: String, params: Array<Class<*>>, args: Array<Any?>): Any? {
        if (params.size != args.size) return null
        // The runtime class is searched first, so a subclass's declaration is found before an
        // inherited one.
        val cls = obj.javaClass
        val fn = findMethod(cls, fnName, params)
        var res: Any? = null
        if (fn != null) {
            fn.isAccessible = true
            res = fn.invoke(obj, *args.copyOf())
        }
        return res
    }

    // Looks the method up in the class and then in its superclasses.
    @JvmStatic
    fun findMethod(cls: Class<*>?, fnName: String?, params: Array<Class<*>>?): Method? {
        return try {
            // getDeclaredMethod sees any visibility but only this class, and it needs the exact
            // parameter types; a failed lookup recurses to the superclass.
            cls!!.getDeclaredMethod(fnName!!, *params!!.copyOf())
        } catch (e: NoSuchMethodException) {
            // The recursion ends with null once a class has no superclass, as with Object or an
            // interface.
            if (cls!!.superclass != null) {
                findMethod(cls.superclass, fnName, params)
            } else {
                null
            }
        }
    }
}
