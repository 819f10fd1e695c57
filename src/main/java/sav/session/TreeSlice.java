/*
 * Fixes a position in one or two Zdd trees: a ValueChain path, the node at its end, and optionally
 * a matching node from the right tree. It then runs range reads and edits there. Each operation
 * returns an empty Zdd, false or 0 when node is null. It uses the single-tree variant when
 * otherNode is null, and otherwise passes otherNode to the span variant. Successful removals,
 * replacements and clears call clear() on the left tree, and inserts call bumpGeneration().
 * sliceNode turns a resulting subtree into a new Zdd grafted along the stored path.
 */
package sav.session;

import java.io.IOException;

import sav.outfit.DataList;

class TreeSlice
{
	/**
	 * The fields are filled only when left.hasContent() returns true; otherwise node stays null.
	 */
	TreeSlice(Zdd left) throws IOException
	{
		this.left = left;
		if(!left.hasContent())
		{
			return;
		}
		paths = left.headNode;
		node = left.top;
	}
	/**
	 * Both trees must report hasContent() true; identical top nodes share the left path, and
	 * incompatible tops or paths that splitAt rejects leave node null.
	 */
	TreeSlice(Zdd left, Zdd right) throws IOException
	{
		this.left = left;
		this.right = right;
		if(!left.hasContent() || !right.hasContent())
		{
			return;
		}
		ValueChain leftPaths = left.headNode;
		Flags leftNode = left.top;
		ValueChain rightPaths = right.headNode;
		Flags rightNode = right.top;
		// Identical tops leave otherNode null, so every later call uses the single-tree variants.
		if(leftNode == rightNode)
		{
			paths = leftPaths;
			node = leftNode;
			return;
		}
		if(!leftNode.compatible(rightNode))
		{
			return;
		}
		ValueChain leftRest = new ValueChain();
		ValueChain rightRest = new ValueChain();
		if(!leftPaths.splitAt(rightPaths, leftRest, rightRest))
		{
			return;
		}
		// A non-empty leftRest keeps the left top and looks up the right node along leftRest. A
		// non-empty rightRest does the reverse. With neither, both tops are paired under an empty
		// path.
		pick:
		{
			if(leftRest.next != null)
			{
				paths = leftPaths;
				node = leftNode;
				otherNode = rightNode.child(leftRest);
				if(!Flags.enabled) break pick;
			}
			if(rightRest.next != null)
			{
				paths = rightPaths;
				node = leftNode.child(rightRest);
				otherNode = rightNode;
				if(!Flags.enabled) break pick;
			}
			paths = new ValueChain();
			node = leftNode;
			otherNode = rightNode;
		}
		// A comparison of zero treats the pair as equal and drops otherNode. If either lookup
		// failed, all three fields are reset.
		if(node != null && otherNode != null)
		{
			comparison = node.compareNodes(otherNode);
			if(comparison == 0)
			{
				otherNode = null;
			}
			return;
		}
		node = null;
		otherNode = null;
		paths = null;
	}
	/**
	 * A null subtree gives an empty Zdd. For a path with no next entry, the subtree becomes the
	 * store's buffer and takes over the old root's context. Otherwise createChild builds the path,
	 * and the subtree is put under the found node's parent with the same label.
	 */
	Zdd sliceNode(Flags subtree) throws IOException
	{
		if(subtree == null)
		{
			return new Zdd();
		}
		Zdd result = new Zdd(subtree.store);
		Flags root = subtree.store.buffer;
		if(this.paths.next == null)
		{
			root.store.buffer = subtree;
			subtree.context = root.context;
			return result;
		}
		Flags found = root.createChild(this.paths);
		int label = found.label;
		Flags parent = found.parent;
		parent.putChild(label, subtree);
		parent.update();
		// release every ancestor above the grafted subtree
		Flags ancestor = subtree.parent;
		while(!Flags.enabled)
		{
			if(ancestor == null)
			{
				return result;
			}
			ancestor.release();
			ancestor = ancestor.parent;
		}
		return result;
	}
	Zdd sliceSpan(int start, int otherStart, int otherEnd, int end, int mode) throws IOException
	{
		if(node == null)
		{
			return new Zdd();
		}
		if(otherNode == null)
		{
			return sliceNode(node.slice(start, end));
		}
		return sliceNode(node.unionSpan(otherNode, start, otherStart, otherEnd, end, mode, left.suppressed, right.suppressed));
	}
	boolean containsRange(int start, int otherStart, int end, int otherEnd) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(otherNode == null)
		{
			return true;
		}
		return node.hasRange(otherNode, start, otherStart, end, otherEnd);
	}
	/**
	 * True clears the left tree. False only bumps its generation.
	 */
	boolean updateFlag(boolean value) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(!node.updateFlag(value))
		{
			return false;
		}
		if(value)
		{
			left.clear();
			if(!Flags.enabled) return true;
		}
		left.bumpGeneration();
		return true;
	}
	boolean updateFlagRange(boolean value, int start, int end) throws IOException
	{
		if(otherNode == null)
		{
			return updateFlag(value);
		}
		if(!node.updateFlagSpan(value, otherNode, start, end))
		{
			return false;
		}
		if(value)
		{
			this.left.clear();
			if(!Flags.enabled) return true;
		}
		this.left.bumpGeneration();
		return true;
	}
	boolean clearRange(int start, int end) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(!node.clearRange(start, end))
		{
			return false;
		}
		// An emptied node is passed to prune on the left tree's node along its path. A root path
		// with no next entry is not pruned.
		if(node.childCount == 0)
		{
			if(paths.next != null)
			{
				this.left.node.prune(paths);
			}
		}
		left.clear();
		return true;
	}
	boolean clearSpan(int start, int otherStart, int end) throws IOException
	{
		if(otherNode == null)
		{
			return clearRange(start, end);
		}
		// With a positive comparison, otherNode is first rebuilt into a new PageStore buffer using
		// the range bounds. clearSpan then works against that buffer instead of the right tree's
		// node.
		if(comparison > 0)
		{
			Flags copy = new PageStore().buffer;
			copy.put(otherNode, start, otherStart, end);
			otherNode = copy;
		}
		if(!node.clearSpan(otherNode, start, otherStart, end))
		{
			return false;
		}
		if(node.childCount == 0)
		{
			if(paths.next != null)
			{
				this.left.node.prune(paths);
			}
		}
		left.clear();
		return true;
	}
	/**
	 * Produces one empty Zdd per entry of list, keyed by that entry's getTypes value.
	 */
	DataList fillEmpty(DataList list)
	{
		DataList result = new DataList();
		list.getFirst();
		while(!Flags.enabled)
		{
			if(!list.hasCurrent())
			{
				return result;
			}
			result.add(list.getTypes(), new Zdd());
			list.getNext();
		}
		return result;
	}
	/**
	 * Each Flags entry becomes a Zdd over its store, and a null entry becomes an empty Zdd. Both
	 * are keyed by the entry's getTypes value.
	 */
	DataList zipWith(DataList list, DataList source)
	{
		DataList result = new DataList();
		Flags item = (Flags)list.getFirst();
		while(!Flags.enabled)
		{
			if(!list.hasCurrent())
			{
				return result;
			}
			Zdd zdd;
			if(item == null)
			{
				zdd = new Zdd();
			}
			else
			{
				zdd = new Zdd(item.store);
			}
			if(item == null)
			{
				result.add(list.getTypes(), zdd);
				if(Flags.enabled) result.add(list.getTypes(), zdd);
			}
			else
			{
				result.add(list.getTypes(), zdd);
			}
			item = (Flags)list.getNext();
		}
		return result;
	}
	Zdd sliceList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return new Zdd();
		}
		// A found node is wrapped as a Zdd over its own store rather than grafted through
		// sliceNode.
		Flags found = node.sliceList(start, end, list);
		if(found == null)
		{
			Zdd empty = new Zdd();
			if(!Flags.enabled) return empty;
		}
		return new Zdd(found.store);
	}
	Zdd sliceListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return sliceList(start, end, list);
		}
		Flags found = node.sliceListSpan(otherNode, start, otherStart, end, list);
		if(found == null)
		{
			Zdd empty = new Zdd();
			if(!Flags.enabled) return empty;
		}
		return new Zdd(found.store);
	}
	/**
	 * Without a node, the result still has one entry per list item, each holding an empty Zdd.
	 */
	DataList collectList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return fillEmpty(list);
		}
		return zipWith(node.collectList(start, end, list), list);
	}
	DataList collectListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return collectList(start, end, list);
		}
		return zipWith(node.collectListSpan(otherNode, start, otherStart, end, list), list);
	}
	boolean containsList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		return node.containsList(start, end, list);
	}
	boolean containsListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return containsList(start, end, list);
		}
		return node.containsListSpan(otherNode, start, otherStart, end, list);
	}
	boolean insertList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(!node.insertList(start, end, list))
		{
			return false;
		}
		// Inserts bump the generation, whereas removals and replacements clear the left tree.
		this.left.bumpGeneration();
		return true;
	}
	boolean insertListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return insertList(start, end, list);
		}
		if(!node.insertListSpan(otherNode, start, otherStart, end, list))
		{
			return false;
		}
		this.left.bumpGeneration();
		return true;
	}
	boolean removeList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(!node.removeList(start, end, list))
		{
			return false;
		}
		this.left.clear();
		return true;
	}
	boolean removeListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return removeList(start, end, list);
		}
		if(!node.removeListSpan(otherNode, start, otherStart, end, list))
		{
			return false;
		}
		this.left.clear();
		return true;
	}
	boolean replaceList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return false;
		}
		if(!node.replaceList(start, end, list))
		{
			return false;
		}
		this.left.clear();
		return true;
	}
	boolean replaceListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return replaceList(start, end, list);
		}
		if(!node.replaceListSpan(otherNode, start, otherStart, end, list))
		{
			return false;
		}
		this.left.clear();
		return true;
	}
	Zdd extractList(int start, int end, DataList list) throws IOException
	{
		if(node == null)
		{
			return new Zdd();
		}
		// The extracted subtree is grafted back along paths through sliceNode.
		return sliceNode(node.extractList(start, end, list));
	}
	Zdd extractListSpan(int start, int otherStart, int end, DataList list) throws IOException
	{
		if(otherNode == null)
		{
			return extractList(start, end, list);
		}
		return sliceNode(node.extractListSpan(otherNode, start, otherStart, end, list));
	}
	long sizeOf(int start, int end) throws IOException
	{
		if(node == null)
		{
			// No resolved node counts as size zero.
			return 0L;
		}
		return node.sizeOf(start, end);
	}
	long sizeOfSpan(int start, int otherStart, int end) throws IOException
	{
		if(otherNode == null)
		{
			return sizeOf(start, end);
		}
		return node.sizeOfSpan(otherNode, start, otherStart, end);
	}
	Zdd left;
	Zdd right;
	/**
	 * The path from the tree's head to node. It is empty when both tops were paired directly.
	 */
	ValueChain paths;
	Flags node;
	Flags otherNode;
	/**
	 * Sign from compareNodes. A positive value makes clearSpan copy otherNode first.
	 */
	int comparison;
}
