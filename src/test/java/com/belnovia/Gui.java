package com.belnovia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Finds and works the client's windows under Xvfb, and traps System.exit. */
public final class Gui {
	public static final long TIMEOUT_MS = 20000;

	/** Thrown in place of the JVM's exit; the status is kept in exitStatus. */
	public static class ExitTrapped extends SecurityException {
		ExitTrapped(int status) {
			super("exit " + status);
		}
	}

	public static volatile Integer exitStatus;

	@SuppressWarnings("removal")
	public static void trapExit() {
		exitStatus = null;
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new ExitTrapped(status);
			}
		});
	}

	public static <T> T edt(Callable<T> c) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return c.call();
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception ex) {
				e.set(ex);
			}
		});
		if (e.get() != null)
			throw e.get();
		return r.get();
	}

	public static void waitUntil(String what, Callable<Boolean> c) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!edt(c)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** The showing window of that type that holds a label or button with the text given. */
	public static <W extends Window> W window(Class<W> type, String text) throws Exception {
		AtomicReference<W> found = new AtomicReference<W>();
		waitUntil(type.getSimpleName() + " " + text, () -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && (text == null || !all(w, Component.class,
						c -> text.equals(text(c))).isEmpty())) {
					found.set(type.cast(w));
					return true;
				}
			return false;
		});
		return found.get();
	}

	public static String text(Component c) {
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof JTextComponent)
			return ((JTextComponent) c).getText();
		return null;
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
		List<T> result = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				result.add(type.cast(c));
			if (c instanceof Container)
				result.addAll(all((Container) c, type, p));
		}
		return result;
	}

	public static <T extends Component> T nth(Container root, Class<T> type, int n) throws Exception {
		return edt(() -> all(root, type, c -> c.isShowing()).get(n));
	}

	public static AbstractButton button(Container root, String text) throws Exception {
		return edt(() -> all(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()).stream()
				.findFirst().orElse(null));
	}

	/** Clicks later on the event thread, so a modal dialog it opens does not hold the test. */
	public static void click(Container root, String text) throws Exception {
		AbstractButton b = button(root, text);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Clicks twice in one go on the event thread, as a quick double click does. */
	public static void clickTwice(Container root, String text) throws Exception {
		AbstractButton b = button(root, text);
		SwingUtilities.invokeLater(() -> {
			b.doClick();
			b.doClick();
		});
	}

	public static void type(JTextComponent field, String text) throws Exception {
		edt(() -> {
			field.setText(text);
			return null;
		});
	}

	/** Whether some showing label of the window reads text. */
	public static boolean shows(Container root, String text) throws Exception {
		return edt(() -> !all(root, Component.class, c -> c.isShowing() && text.equals(text(c))).isEmpty());
	}

	/** Counts the changes made off the event thread, from now on, to the labels and the parts of the window. */
	public static AtomicInteger offEdtChanges(Container root) throws Exception {
		AtomicInteger count = new AtomicInteger();
		Runnable check = () -> {
			if (!SwingUtilities.isEventDispatchThread())
				count.incrementAndGet();
		};
		ContainerListener parts = new ContainerListener() {
			public void componentAdded(ContainerEvent e) {
				check.run();
			}

			public void componentRemoved(ContainerEvent e) {
				check.run();
			}
		};
		edt(() -> {
			root.addContainerListener(parts);
			for (Component c : all(root, Component.class, c -> true)) {
				c.addPropertyChangeListener("text", e -> check.run());
				if (c instanceof Container)
					((Container) c).addContainerListener(parts);
			}
			return null;
		});
		return count;
	}

	public static void closeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}
}
