package unnamed;

import android.text.TextUtils;

import com.radaee.pdf.Document;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table of contents for the current book, built from EPUB, PDF or JSON, keeping one previous tree
 * as a backup.
 */
public class TocTree {
	
	private static volatile TocTree instance;
	
	private TocTree() {}
	
	/**
	 * Created lazily. After reset() the next call builds a new, empty tree.
	 */
	public static TocTree getInstance() {
		if(instance == null)
			synchronized(TocTree.class) {
				if(instance == null)
					instance = new TocTree();
			}
		
		return instance;
	}
	
	public static void reset() {
		instance = null;
	}
	
	private int maxDepth = 1;
	private TocNode backupRoot = null;
	private int backupDepth = 1;
	
	/**
	 * Root starts as an empty node; the PDF and JSON builds back up only a tree that has entries.
	 */
	public TocNode root = new TocNode("",0,0,null);
	
	/**
	 * A null toc leaves both the tree and the backup unchanged. maxDepth is never lowered by a new
	 * build.
	 */
	public void buildFromToc(List<TOCReference> toc, int page) {
		if(toc == null)
			return;
		
		// if already built, create backup
		if(root != null) {
			backupRoot = new TocNode(root);
			backupDepth = maxDepth;
		}
		
		root = new TocNode("","","",0,null,page);
		buildTocNodes(toc, root, 1, page);
	}
	
	/**
	 * One-shot: after restoring, the backup is cleared and further calls do nothing. The empty
	 * root a first build backs up is not restored over the built tree.
	 */
	public void restoreBackup() {
		if(backupRoot != null && backupRoot.hasChildren()) {
			root = new TocNode(backupRoot);
			maxDepth = backupDepth;			
			backupDepth = 1;
			backupRoot = null;
		}
	}
	
	/**
	 * Exchanges the current tree and the backup, along with their depths.
	 */
	public void swapBackup() {
		if(backupRoot != null) {
			TocNode tRoot = new TocNode(backupRoot);
			int tDepth = backupDepth;
			backupRoot = new TocNode(root);
			backupDepth = maxDepth;
			root = tRoot;
			maxDepth = tDepth;
		}
	}

	/**
	 * Entries without a resource are skipped together with all their children.
	 */
	private void buildTocNodes(List<TOCReference> nodes, TocNode parent, int depth, int page) {
		
		if(depth > maxDepth)
			maxDepth = depth;
		
		for(TOCReference tocRef : nodes) {
			
			// si on a une reference, c'est que le fichier existe
			if(tocRef.getResource() != null) {
				TocNode node = new TocNode(
						tocRef.getTitle(),
						tocRef.getCompleteHref(),
						tocRef.getResourceId(),
						depth,
						parent,
						page);
				
				try {
					// The anchor is the text after the last '#'. Without one, resId stays empty
					// and the node starts at the resource's startIndex.
					int pos = tocRef.getCompleteHref().lastIndexOf("#");
					String resId = "";
					if(pos >= 0)
						resId = tocRef.getCompleteHref().substring(pos+1).replaceFirst("#", ""); 
					
					String html = null;
					 
					// If decoding fails, html stays null, findAnchorOffset returns -1, and the
					// start falls back to startIndex.
					try {
						html = new String(tocRef.getResource().getData(), "UTF-8");
					} catch (Exception ers) {
						ers.printStackTrace();
					}
					
					long previousStart = findAnchorOffset(resId, html);
					
					EpubResource res = BookManager.getInstance().findByResourceId(tocRef.getResourceId());
					// This continue skips only this entry and its children; the remaining siblings
					// at this depth are still added.
					if(res == null)
						continue;
					// map the anchor position inside the html onto the resource's range in the book
					if(previousStart >= 0)
						node.start = (long)Math.floor((double)(previousStart * res.getSpanCount())/html.length()) + res.startIndex;
					else
						node.start = res.startIndex;
	
				}
				catch(Exception ex) {
					// The node is still added below, keeping whatever start was set before the
					// failure.
					ACRA.getErrorReporter().handleSilentException(ex);
				}
	
				// si c'est le premier niveau, on le montre directement, les autres niveaus, on les montre à l'ouverture de leurs parents
				if(depth == 1)
					node.visible = true;
				
				parent.addChild(node);
				
				buildTocNodes(tocRef.getChildren(), node, depth + 1, page);
			}
		}	
		
	}
	
	/**
	 * Patterns run from most to least specific: id="x", id='x', any ="x" or ='x', then element
	 * text >x<. Returns -1 on null or empty resId, null html, or no match.
	 */
	private static int findAnchorOffset(String resId, String html) {
		int previousStart = -1;

		if((resId != null) && (!"".equals(resId)) && (html != null)) {
			
			// resId = what's after # in the href
			previousStart = html.indexOf("id=\"" + resId + "\"");
			if(previousStart < 0) {
				previousStart = html.indexOf("id='" + resId + "'");
				if(previousStart < 0) {
					previousStart = html.indexOf("=\"" + resId + "\"");
					if(previousStart < 0) {
						previousStart = html.indexOf("='" + resId + "'");
						if(previousStart < 0) {
							previousStart = html.indexOf(">" + resId + "<h");
							if(previousStart < 0)
								previousStart = html.indexOf(">" + resId + "<H");
							if(previousStart < 0)
								previousStart = html.indexOf(">" + resId + "<");
						}
					}
				}
			}
		}
		
		return previousStart;
	}
	
// TOCTREE => PDF TO TOCTREE
	
	public void buildFromPdf(Document doc) {
		// if already built, create backup
		if(root != null && root.hasChildren()) {
			backupRoot = new TocNode(root);
			backupDepth = maxDepth;
		}
			
		root = new TocNode("",0L,0,null);
		
		Document.e item = doc.c();
		
		while(item != null) {
			addPdfNode(doc, item, root, 1);
			item = item.b();
		}
	}
	
	private void addPdfNode(Document doc, Document.e itm, TocNode parent, int depth) {
		if(depth > maxDepth)
			maxDepth = depth;
		
		// The outline gives a 0-based page index; nodes start at the 1-based page number.
		TocNode nd = new TocNode(itm.a(), (long)itm.d() + 1, depth, parent);
		// Unlike the EPUB tree, PDF nodes are visible from the start at every depth.
		nd.visible = true;
		
		parent.addChild(nd);
		
		Document.e item = itm.c();
		
		while(item != null) {
			addPdfNode(doc, item, nd, depth+1);
			item = item.b();
		}
	}
	
	/**
	 * True when the field is missing, null, empty, or rejected by getInt. "12" gives false, "abc"
	 * gives true.
	 */
	private static boolean isNonNumeric(JSONObject json, String name) throws JSONException {
		boolean val = true;
		if((!json.isNull(name)) && (!TextUtils.isEmpty(json.getString(name)))) {
			try {
				json.getInt(name);
				val = false;
			} catch(JSONException e) {}
		}
		
		return val;
	}
	
	/**
	 * Sections become depth-1 nodes, chapters named in "toc" become depth 2, and paragraphs become
	 * depth 3.
	 */
	public void buildFromJson(JSONObject data) throws JSONException {
		if(root != null && root.hasChildren()) {
			backupRoot = new TocNode(root);
			backupDepth = maxDepth;
		}
		
		root = new TocNode("",0L,0,null);
		
		if(!data.isNull("sections")) {
			JSONArray sections = data.getJSONArray("sections");
			JSONArray strucs = null;
			if(!data.isNull("chapters"))
				strucs = data.getJSONArray("chapters");
			
			JSONArray classes = null;
			if(!data.isNull("paragraphs"))
				classes = data.getJSONArray("paragraphs");
			
			for(int i = 0; i < sections.length(); i++) {
				// thematique
				JSONObject section = sections.getJSONObject(i);
				String secTitle = "";
				String audio = "";
				long page = 0;
				
				if(!section.isNull("t"))
					secTitle = section.getString("t");
				else
					secTitle = section.getString("a");
				
				if(!section.isNull("a"))
					audio = "audio/"+section.getString("a");
				
				// A section without a numeric page uses its own index i as the page.
				page = isNonNumeric(section, "p") ? i : section.getInt("p");

				TocNode nd = new TocNode(secTitle, page, root, audio);
				nd.visible = true;
				root.addChild(nd);
				
				// structure
				if(!data.isNull("toc")) {
					// lastId skips consecutive toc entries naming the same chapter, so each run of
					// them adds one chapter node.
					int lastId = Integer.MIN_VALUE;
					JSONArray toc = data.getJSONArray("toc");
					
					for(int j = 0; j < toc.length(); j++) {
						JSONObject tocItem = toc.getJSONObject(j);
						
						// on a une structure, on l'ajoute
						if((i == tocItem.getInt("s")) && (tocItem.getInt("c") >= 0)) {
							if(lastId != tocItem.getInt("c")) {
								JSONObject structure = strucs.getJSONObject(tocItem.getInt("c"));
								
								page = isNonNumeric(structure, "p") ? 1 : (long)structure.getInt("p");

								TocNode n = new TocNode(structure.getString("t"),page,2,nd);
								nd.addChild(n);
								maxDepth = Math.max(maxDepth, 2);
								
								lastId = tocItem.getInt("c");
								
								// on a la classe associé, on l'ajoute
								JSONArray tocClasses = data.getJSONArray("toc");
								// This scans the whole toc, so matching entries from any section
								// add paragraphs to this chapter.
								for(int k = 0; k < tocClasses.length(); k++) {
									JSONObject tock = tocClasses.getJSONObject(k);
									if(tocItem.getInt("c") == tock.getInt("c")) {
										
										page = isNonNumeric(tock, "p") ? 0 : tock.getInt("p");
										// A negative p means the entry has no paragraph.
										if(page < 0)
											continue;

										JSONObject classe = classes.getJSONObject((int)page);
										n.addChild(new TocNode(classe.getString("t"),classe.getInt("p"),3,n));
										maxDepth = Math.max(maxDepth, 3);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
// TOCTREE => SHARED
		
	public ArrayList<TocNode> getVisibleItems() {
		return collectItems(root, true);
	}
	
	public ArrayList<TocNode> getAllItems() {
		return collectItems(root, false);
	}
	
	public void expandAll() {
		// set tree visibility
		applyFlag(root, true, true);
	}
	
	public void expandRoot() {
		root.setChildrenVisible(true);
	}
	
	public void setAllVisible(boolean visible) {
		applyFlag(root, false, visible);
	}
	
	/**
	 * Pre-order walk that never returns the root. With visibleOnly, a node's subtree is skipped
	 * unless it has a visible child.
	 */
	private ArrayList<TocNode> collectItems(TocNode tree, boolean visibleOnly) {
		ArrayList<TocNode> children = new ArrayList<TocNode>();
		
		if(!tree.isRoot() && (tree.visible || !visibleOnly))
			children.add(tree);
		
		// descend when a child is visible or when all items are wanted
		if((tree.hasVisibleChild()) || (!visibleOnly))
			for(TocNode mChild : tree.children)
				children.addAll(collectItems(mChild,visibleOnly));
		
		return children;
	}
	
	/**
	 * Marks the node and every ancestor above depth 0. The parent chain must reach a depth-0 node.
	 */
	public static void markAncestors(TocNode node) {
		while(node.depth > 0) {
			node.visible = true;
			node = node.parent;
		}
	}
	
	/**
	 * Nodes deeper than 1 always take parentOpen, depth-1 nodes only when visible is true, and the
	 * root never changes.
	 */
	private void applyFlag(TocNode tree, boolean parentOpen, boolean visible) {
		
		// visible
		if((tree.depth > 1) || (visible && !tree.isRoot()))
			tree.visible = parentOpen;
		
		// has children
		if(tree.hasChildren())
			for(TocNode mChild : tree.children)
				applyFlag(mChild,parentOpen,visible);
	}
	
	// Trouve le node correspondant à la position
	public TocNode findNodeAt(int start) {
		return findNodeIn(start, root);
	}
	
	/**
	 * Children must be sorted by start. Picks the last child with start <= position and descends.
	 * For children 0, 100, 250 and position 180, that is the 100 child.
	 */
	private TocNode findNodeIn(int start, TocNode node) {
		
		TocNode selectedNode = null;
		
		if(node.hasChildren()) {
			Iterator<TocNode> childrenIterator = node.children.iterator();
			TocNode matchedChild = null;
			TocNode child = null;
			TocNode previousChild = null;
			
			while (childrenIterator.hasNext() && matchedChild == null) {
				child = childrenIterator.next();

				if (child.start > start) {
					// the first child already lies past the position
					if (previousChild == null)
						return selectedNode;
					matchedChild = previousChild;
				}
				else if (child.start == start) {
					// found it
					matchedChild = child;
				}
				
				previousChild = child;
			}
			if (matchedChild == null) {
				matchedChild = previousChild;
			}
		 
			if (node != matchedChild) {
				selectedNode = findNodeIn(start, matchedChild);
				if (selectedNode != null)
					return selectedNode;
			}
			selectedNode = matchedChild;
		}
		else {
			selectedNode = node;			
		}
		
		return selectedNode;
	}
	
	/**
	 * True once any build has reached depth 3.
	 */
	public boolean hasThreeLevels() {
		return maxDepth >= 3;
	}
}
