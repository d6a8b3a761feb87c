/*
 * Stand-in for the host's undo manager org.corebounce.operations.OperationManager. execute records
 * an operation and applies it by calling back the static method that called it, with OP.DO and
 * the same model and arguments; undo and redo call it again with OP.UNDO and OP.REDO.
 */
package org.corebounce.operations;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.procedural.cemodel.CEModel;

public final class OperationManager {

	/** What the operation's method is asked to do. */
	public enum OP {
		COMMIT, DO, UNDO, REDO
	}

	private static final class Operation {
		final Method method;
		final CEModel model;
		final Object[] args;

		Operation(Method method, CEModel model, Object[] args) {
			this.method = method;
			this.model = model;
			this.args = args;
		}

		void apply(OP op) {
			Object[] all = new Object[args.length + 2];
			all[0] = op;
			all[1] = model;
			System.arraycopy(args, 0, all, 2, args.length);
			try {
				method.invoke(null, all);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			for (Consumer<CEModel> l : listeners)
				l.accept(model);
		}
	}

	private static final Deque<Operation> undoStack = new ArrayDeque<>();
	private static final Deque<Operation> redoStack = new ArrayDeque<>();
	private static final List<Consumer<CEModel>> listeners = new CopyOnWriteArrayList<>();

	private OperationManager() {}

	/**
	 * Records the operation of the calling static method (op, model, args...) and applies it with
	 * OP.DO. The name is the operation's label; null names it after the method.
	 */
	public static void execute(String name, CEModel model, Object[] args) {
		StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
				frames -> frames.skip(1).findFirst()).orElseThrow();
		Method method = null;
		for (Method m : caller.getDeclaringClass().getDeclaredMethods())
			if (m.getName().equals(caller.getMethodName()) && m.getParameterCount() == args.length + 2
					&& m.getParameterTypes()[0] == OP.class)
				method = m;
		if (method == null)
			throw new IllegalArgumentException(caller + " is no operation method (OP, CEModel, ...)");
		method.setAccessible(true);
		Operation operation = new Operation(method, model, args);
		operation.apply(OP.DO);
		undoStack.push(operation);
		redoStack.clear();
	}

	/** Undoes the last operation; false when there is none. */
	public static boolean undo() {
		if (undoStack.isEmpty())
			return false;
		Operation operation = undoStack.pop();
		operation.apply(OP.UNDO);
		redoStack.push(operation);
		return true;
	}

	/** Redoes the last undone operation; false when there is none. */
	public static boolean redo() {
		if (redoStack.isEmpty())
			return false;
		Operation operation = redoStack.pop();
		operation.apply(OP.REDO);
		undoStack.push(operation);
		return true;
	}

	/** Called with the model after an operation is done, undone or redone. */
	public static void addListener(Consumer<CEModel> listener) {
		listeners.add(listener);
	}
}
