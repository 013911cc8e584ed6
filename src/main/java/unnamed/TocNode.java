/*
 * Node of the table-of-contents tree, with a parent link, its own list of children and a depth
 * counted from 1. kind 2 marks a bookmark, and visible is the flag the adapter uses to expand and
 * collapse branches. Every constructor except the copy constructor gives the node a fresh random
 * UUID as its id.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/** some 'Kapitel' */
public final class TocNode {

		/** unique id */
		public final String id;
		public boolean visible = false;
		public final TocNode parent;
		public String href;
		/** resource of epub */
		public String resourceId;
		/** depth starts with 1 */
		public final int depth;
		public final ArrayList<TocNode> children;
		/** offset of start of the TocNode */
		public long start;
		/** title of the chapter */
		String title;
		private int kind = 0;

		/**
		 * Shares id, parent and the very same children list with other, so changes to children
		 * show in both nodes; visible is not copied and starts false.
		 */
		public TocNode(final TocNode other) {
			this.id = other.id;
			this.title = other.title;
			this.href = other.href;
			this.resourceId = other.resourceId;
			this.start = other.start;
			this.depth = other.depth;
			this.parent = other.parent;
			this.children = other.children;
			this.kind = other.kind;

		}

		public TocNode(final String title, final long start, final int depth, final TocNode parent) {
			this.id = UUID.randomUUID().toString();
			this.title = title;
			this.start = start;
			this.depth = depth;
			this.parent = parent;
			this.children = new ArrayList<TocNode>();
		}

		/**
		 * Always depth 1 and kind 0: a top-level, non-bookmark entry with a start offset and a
		 * resource id.
		 */
		public TocNode(final String title, final long start, final TocNode parent, String epubId) {
			this.id = UUID.randomUUID().toString();
			this.title = title;
			this.start = start;
			this.depth = 1;
			this.parent = parent;
			this.resourceId = epubId;
			this.kind = 0;
			this.children = new ArrayList<TocNode>();
		}

		public TocNode(final String title, final String epubHref, final String epubId, final int depth,
				final TocNode parent, final int kind) {
			this.id = UUID.randomUUID().toString();
			this.title = title;
			this.href = epubHref;
			this.resourceId = epubId;
			this.depth = depth;
			this.parent = parent;
			this.kind = kind;
			this.children = new ArrayList<TocNode>();
		}

		public final boolean isBookmark() {
			boolean result = kind == 2;
			return result;
		}

    public final boolean isRoot() {
      final boolean result = (parent == null);
      return result;
    }

		public final void addChild(final TocNode node) {
			children.add(node);
		}

		public final void removeChild(final TocNode node) {
			children.remove(node);
		}

		public final boolean hasChildren() {
			boolean result = (children != null && children.size() > 0);
			return result;
		}

		/**
		 * Returns true at the first visible direct child; deeper levels are not checked.
		 */
		public final boolean hasVisibleChild() {
			if (hasChildren()) {
				Iterator<TocNode> iterator = children.iterator();
				do {
					if (!iterator.hasNext()) {
						return false;
					}
				} while (!iterator.next().visible);
				return true;
			}
			return false;
		}

		/**
		 * Changes only direct children; grandchildren keep their flags.
		 */
		public final void setChildrenVisible(final boolean visible) {
			if (hasChildren()) {
				for (TocNode node : children) {
					if (node.visible != visible) {
						node.visible = visible;
					}
				}
			}
		}

		/** Pfad zum TocNode, z.B. [Kapitel 1, Abschnitt X, Unterabschnitt Y, ..] */
		public final ArrayList<String> getTitlePath() {
			// Builds the path from the root downward by recursing into parent while depth is above
			// 1, so depth must match the parent chain; a depth 3 node titled Y yields [grandparent
			// title, parent title, Y].
			final ArrayList<String> parts = new ArrayList<String>();
			if (depth > 1) {
				parts.addAll(parent.getTitlePath());
			}
			parts.add(title);
			return parts;
		}

		/**
		 * Leaves out id, kind and children.
		 */
		@Override
		public final String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("TocNode [title=").append(title).append(", epubHref=").append(href).append(", resourceId=")
					.append(resourceId).append(", start=").append(start).append(", depth=").append(depth)
					.append(", visible=").append(visible).append("]");
			return sb.toString();
		}
	}
