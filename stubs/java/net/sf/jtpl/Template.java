/*
 * Stands in for the jtpl template library (net.sf.jtpl.Template), which no registry serves.
 * Written from the app's own calls: {NAME} variables and nested
 * <!-- BEGIN: x --> ... <!-- END: x --> blocks addressed by dotted names ("main.row").
 */
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A block's text is filled each time the block is parsed and appended to its output; a child's
 * output goes where the child sits when its parent is parsed. Text without a main block is main.
 */
public class Template {
	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.-]+)\\s*-->");
	private static final Pattern VAR = Pattern.compile("\\{([\\w.]+)\\}");

	private static class Block {
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder out = new StringBuilder();
		boolean parsed;
	}

	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String source) {
		Block root = new Block();
		List<Block> stack = new ArrayList<Block>();
		List<String> paths = new ArrayList<String>();
		stack.add(root);
		paths.add("");
		Matcher m = TAG.matcher(source);
		int last = 0;
		while (m.find()) {
			Block top = stack.get(stack.size() - 1);
			top.parts.add(source.substring(last, m.start()));
			last = m.end();
			if (m.group(1).equals("BEGIN")) {
				String parent = paths.get(paths.size() - 1);
				String path = parent.length() == 0 ? m.group(2) : parent + "." + m.group(2);
				Block child = new Block();
				top.parts.add(child);
				blocks.put(path, child);
				stack.add(child);
				paths.add(path);
			} else if (stack.size() > 1) {
				stack.remove(stack.size() - 1);
				paths.remove(paths.size() - 1);
			}
		}
		stack.get(stack.size() - 1).parts.add(source.substring(last));
		if (!blocks.containsKey("main")) {
			blocks.put("main", root);
		}
	}

	public Template(Reader reader) throws IOException {
		this(read(reader));
	}

	private static String read(Reader reader) throws IOException {
		StringBuilder b = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) {
			b.append(buf, 0, n);
		}
		return b.toString();
	}

	/** A null value assigns an empty string. */
	public void assign(String name, String value) {
		vars.put(name, value == null ? "" : value);
	}

	public void parse(String blockName) {
		Block block = blocks.get(blockName);
		if (block == null) {
			throw new IllegalArgumentException("block not found: " + blockName);
		}
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				block.out.append(child.out);
				child.out.setLength(0);
			} else {
				Matcher m = VAR.matcher((String) part);
				int last = 0;
				while (m.find()) {
					String value = vars.get(m.group(1));
					block.out.append((String) part, last, m.start()).append(value != null ? value : m.group());
					last = m.end();
				}
				block.out.append(((String) part).substring(last));
			}
		}
		block.parsed = true;
	}

	/** Parses main first when the code has not. */
	public String out() {
		Block main = blocks.get("main");
		if (!main.parsed) {
			parse("main");
		}
		return main.out.toString();
	}
}
