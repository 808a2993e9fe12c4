// Stand-in for the Tasker plugin library (not served here): the input, a value object whose fields
// go into the bundle the host keeps and come back out of it when the host fires the action.
// See README, "Stand-ins".
package com.fenvolia.taskerpluginlibrary.input

import android.os.Bundle
import com.fenvolia.taskerpluginlibrary.NoEmptyConstructorException
import java.lang.reflect.Field
import java.lang.reflect.Modifier

class TaskerInput<TInput : Any>(val regular: TInput) {
    /** Each String, Int, Long, Boolean, Float or Double field under its own name. */
    fun toBundle(): Bundle {
        val bundle = Bundle()
        for (field in fields(regular.javaClass)) {
            when (val value = field.get(regular)) {
                is String -> bundle.putString(field.name, value)
                is Int -> bundle.putInt(field.name, value)
                is Long -> bundle.putLong(field.name, value)
                is Boolean -> bundle.putBoolean(field.name, value)
                is Float -> bundle.putFloat(field.name, value)
                is Double -> bundle.putDouble(field.name, value)
            }
        }
        return bundle
    }

    /** "name: value", one field a line. */
    fun describe(): String =
        fields(regular.javaClass).joinToString("\n") { "${it.name}: ${it.get(regular)}" }

    companion object {
        /** A new inputClass (it needs an empty constructor) with the fields the bundle holds. */
        fun fromBundle(inputClass: Class<*>, bundle: Bundle): TaskerInput<Any> {
            val constructor = try {
                inputClass.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw NoEmptyConstructorException(inputClass.name)
            }
            constructor.isAccessible = true
            val value = constructor.newInstance()
            for (field in fields(inputClass)) {
                @Suppress("DEPRECATION")
                if (bundle.containsKey(field.name)) field.set(value, bundle.get(field.name))
            }
            return TaskerInput(value)
        }

        private fun fields(inputClass: Class<*>): List<Field> =
            inputClass.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }
    }
}
