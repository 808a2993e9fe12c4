/*
 * Signals that a Tasker input class lacks a no-argument constructor.
 */
package com.fenvolia.taskerpluginlibrary

class NoEmptyConstructorException(inputClassName: String) :
    RuntimeException("Tasker Input class " + inputClassName + " must have empty constructor")
