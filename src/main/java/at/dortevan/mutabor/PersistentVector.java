/*
 * Implements an immutable list that holds no nulls, as a tree with up to 32 entries per node; each
 * update copies only the nodes on the path to the changed leaf and shares the rest with the old
 * vector. ValueNodes at level 0 hold the elements. TreeNodes above them hold children one level
 * lower and cache their subtree's element count, and every child except the last is full, so the
 * size alone fixes the shape. Reads descend by subtracting child sizes. Appends go to the
 * rightmost leaf; a full node answers null so its parent adds a sibling, or the root is wrapped
 * one level higher. withoutLast reverses this, and the iterator walks the leaves left to right
 * with a stack of TreeNodes.
 */
package at.dortevan.mutabor;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class PersistentVector<E> extends AbstractList<E> {
    /**
     * plus returns null when the node is full and withoutLast returns null when the node would
     * become empty, leaving the restructuring to the caller one level up.
     */
    private abstract class Node {
        final int level; // depth = level, i.e. ValueNodes have level 0, TreeNodes of depth n have level n

        Node(int level) {
            this.level = level;
        }

        abstract E get(int index);
        abstract Node with(int index, E value);
        abstract int size();
        abstract boolean isFull();
        abstract Node plus(E value);
        abstract Node plus(ValueNode valueNode);
        abstract Node withoutLast();
        public abstract boolean equals(Object other);
        public abstract int hashCode();
    }

    /**
     * Inner node whose children all sit one level lower; it has at least one child, and every
     * child before the last is full.
     */
    private final class TreeNode extends Node {
        private final Node[] nodes;
        /**
         * Cached element count of the whole subtree, so size() and the index walks in get and with
         * need no recursion.
         */
        final int size;

        /**
         * The size is taken from the caller unchecked; each caller passes the old size adjusted by
         * the single change it made.
         */
        private TreeNode(int level, Node[] nodes, int size) {
            super(level);
            this.nodes = nodes;
            if (nodes.length == 0) {
                throw new IllegalArgumentException("Attempt to create an empty TreeNode");
            }
            this.size = size;
        }

        /**
         * Makes a node with one child at the given level, the building block for chains that lead
         * down to a new leaf.
         */
        TreeNode(int level, Node subNode) {
            super(level);
            this.nodes = new PersistentVector.Node[] { subNode };
            this.size = subNode.size();
            if (size == 0) {
                throw new IllegalArgumentException("Attempt to create an empty TreeNode");
            }
        }

        /**
         * Grows the tree by one level: the full lhs becomes the left child, and a chain ending in
         * a one-element leaf at lhs's level becomes the right child. A full 32-element leaf plus
         * one value gives a level-1 node with children of sizes 32 and 1, total 33.
         */
        TreeNode(Node lhs, E rhs) {
            super(lhs.level + 1);
            if (!lhs.isFull()) {
                throw new IllegalArgumentException("lhs node is not full");
            }
            nodes = new PersistentVector.Node[2];
            nodes[0] = lhs;
            nodes[1] = createNodeForValue(lhs.level, rhs);
            size = lhs.size() + 1;
            if (size == 0) {
                throw new IllegalArgumentException("Attempt to create an empty TreeNode");
            }
        }

        /**
         * Same growth for the collection constructor, with a whole leaf wrapped down to lhs's
         * level as the right child.
         */
        TreeNode(Node lhs, ValueNode rhs) {
            super(lhs.level + 1);
            if (!lhs.isFull()) {
                throw new IllegalArgumentException("lhs node is not full");
            }
            nodes = new PersistentVector.Node[2];
            nodes[0] = lhs;
            nodes[1] = createNodeForValueNode(lhs.level, rhs);
            size = lhs.size() + rhs.size();
            if (size == 0) {
                throw new IllegalArgumentException("Attempt to create an empty TreeNode");
            }
        }

        /**
         * Finds the child that holds index by subtracting the sizes of the children before it; in
         * a level-1 node with leaves of 32 and 10, index 40 skips the first leaf and reads element
         * 8 of the second.
         */
        @Override
        E get(int index) {
            if (index < 0 || index >= size) {
                throw new RuntimeException("Logical error in " + getClass());
            }
            for (Node n : nodes) {
                if (index < n.size()) {
                    return n.get(index);
                }
                index -= n.size();
            }
            throw new RuntimeException("Logical error in " + getClass());
        }

        /**
         * Copies only this node's child array, with the one changed child, and shares the other
         * children; a child returned unchanged means nothing changed below, so this node is
         * returned as is.
         */
        @Override
        Node with(int index, E value) {
            if (index < 0 || index >= size) {
                throw new RuntimeException("Logical error in " + getClass());
            }
            for (int nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
                Node node = nodes[nodeIndex];
                if (index < node.size()) {
                    Node newNode = node.with(index, value);
                    if (newNode != node) {
                        Node[] newNodes = Arrays.copyOf(nodes,  nodes.length);
                        newNodes[nodeIndex] = newNode;
                        return new TreeNode(level, newNodes, size);
                    } else {
                        return this;
                    }
                }

                index -= node.size();
            }

            throw new RuntimeException("Logical error in " + getClass());
        }

        @Override
        int size() {
            return size;
        }

        /**
         * Only the last child needs checking, because the earlier children are full by the node
         * invariant.
         */
        @Override
        boolean isFull() {
            if (nodes.length == MAX_NODE_CHILDREN && nodes[nodes.length - 1].isFull()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Tries the rightmost subtree first; if it is full (null), a new child is started here,
         * and if this node already has 32 children it returns null in turn.
         */
        @Override
        Node plus(E value) {
            if (nodes.length > 0) {
                Node lastSubnode = nodes[nodes.length - 1];
                Node lastSubnodeReplacement = lastSubnode.plus(value);
                if (lastSubnodeReplacement != null) {
                    Node[] newNodes = new PersistentVector.Node[nodes.length];
                    System.arraycopy(nodes, 0, newNodes, 0, nodes.length - 1);
                    newNodes[nodes.length - 1] = lastSubnodeReplacement;
                    return new TreeNode(level, newNodes, size + 1);
                }
            }

            if (nodes.length < MAX_NODE_CHILDREN) {
                Node[] newNodes = new PersistentVector.Node[nodes.length + 1];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
                // The new child sits one level down and is a chain of single-child nodes, which
                // keeps every leaf at the same depth.
                newNodes[nodes.length] = createNodeForValue(level - 1, value);
                return new TreeNode(level, newNodes, size + 1);
            } else {
                return null;
            }
        }

        /**
         * Used only by the collection constructor, which adds full leaves and at most one final
         * partial leaf, so the rightmost leaf reached here is full and the new leaf starts a new
         * child chain.
         */
        @Override
        Node plus(ValueNode valueNode) {
            if (nodes.length > 0) {
                Node lastSubnode = nodes[nodes.length - 1];
                Node lastSubnodeReplacement = lastSubnode.plus(valueNode);
                if (lastSubnodeReplacement != null) {
                    Node[] newNodes = new PersistentVector.Node[nodes.length];
                    System.arraycopy(nodes, 0, newNodes, 0, nodes.length - 1);
                    newNodes[nodes.length - 1] = lastSubnodeReplacement;
                    return new TreeNode(level, newNodes, size + valueNode.size());
                }
            }

            if (nodes.length < MAX_NODE_CHILDREN) {
                Node[] newNodes = new PersistentVector.Node[nodes.length + 1];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
                newNodes[nodes.length] = createNodeForValueNode(level - 1, valueNode);
                return new TreeNode(level, newNodes, size + valueNode.size());
            } else {
                return null;
            }
        }

        @Override
        Node withoutLast() {
            // The height of the tree is not lowered here; the public withoutLast lowers it when
            // the root is left with a single child.
            Node lastSubnode = nodes[nodes.length - 1];
            // A null result means the last child held exactly one element and is dropped; the size
            // check below confirms this.
            Node lastSubnodeReplacement = lastSubnode.withoutLast();
            if (lastSubnodeReplacement == null) {
                // Dropping the only child would leave an empty TreeNode, so null goes up and the
                // parent drops this node too.
                if (nodes.length == 1) {
                    return null;
                }
                Node[] newNodes = new PersistentVector.Node[nodes.length - 1];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length - 1);
                if (lastSubnode.size() != 1) {
                    throw new RuntimeException("Logical error - subnode of size " + lastSubnode.size()
                    + " returned null on withoutLast");
                }
                return new TreeNode(level, newNodes, size - 1);
            } else {
                Node[] newNodes = new PersistentVector.Node[nodes.length];
                System.arraycopy(nodes, 0, newNodes, 0, nodes.length - 1);
                newNodes[nodes.length - 1] = lastSubnodeReplacement;
                // The subtree must have shrunk by exactly one element, or the cached sizes above
                // would be wrong.
                if (lastSubnodeReplacement.size() != lastSubnode.size() - 1) {
                    throw new RuntimeException("Logical error - subnode of size " + lastSubnode.size()
                    + " returned null on withoutLast");
                }
                return new TreeNode(level, newNodes, size - 1);
            }
        }

        /**
         * Structural comparison: the same child count and pairwise equal children, down to the
         * elements in the leaves.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof PersistentVector<?>.TreeNode) {
                PersistentVector<?>.TreeNode otherTreeNode = (PersistentVector<?>.TreeNode) other;
                if (nodes.length != otherTreeNode.nodes.length) {
                    return false;
                }
                for (int index = 0; index < nodes.length; index++) {
                    if (!nodes[index].equals(otherTreeNode.nodes[index])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the children's hashes in order by multiply-and-add, with
            // Constants.ReasonablePrime as the multiplier.
            int result = 1;
            for (int index = 0; index < nodes.length; index++) {
                result = result * Constants.ReasonablePrime + nodes[index].hashCode();
            }
            return result;
        }
    }

    /**
     * Leaf holding at most 32 elements; only the no-argument constructor makes an empty leaf,
     * which is used as the empty vector's root.
     */
    private final class ValueNode extends Node {
        private final E[] data;

        ValueNode() {
            super(0);
            @SuppressWarnings("unchecked")
            E[] emptyData = (E[]) new Object[0];
            this.data = emptyData;
        }

        /**
         * Keeps the given array without copying; every caller passes a freshly made array, such as
         * the new buffer the collection constructor allocates after each leaf.
         */
        ValueNode(E[] data) {
            super(0);
            if (data.length > MAX_NODE_CHILDREN) {
                throw new IllegalArgumentException("data.length > MAX_NODE_CHILDREN");
            }
            this.data = data;
        }

        ValueNode(E value) {
            super(0);
            @SuppressWarnings("unchecked")
            E[] valueArray = (E[]) new Object[] { value };
            this.data = valueArray;
        }

        @Override
        E get(int index) {
            if (index < data.length) {
                return data[index];
            } else {
                throw new RuntimeException("Logical error in " + getClass());
            }
        }

        /**
         * Returns this when the slot already holds the same reference; otherwise it copies the
         * array and replaces that one slot.
         */
        @Override
        Node with(int index, E value) {
            if (index < data.length) {
                if (value != data[index]) {
                    E[] newData = Arrays.copyOf(data,  data.length);
                    newData[index] = value;
                    return new ValueNode(newData);
                } else {
                    return this;
                }
            } else {
                throw new RuntimeException("Logical error in " + getClass());
            }
        }

        @Override
        int size() {
            return data.length;
        }

        @Override
        boolean isFull() {
            if (data.length == MAX_NODE_CHILDREN) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Copies into an array one longer, so a 31-element leaf becomes a new 32-element leaf; a
         * full leaf returns null so the TreeNode above adds a sibling.
         */
        @Override
        Node plus(E value) {
            if (data.length < MAX_NODE_CHILDREN) {
                // Java cannot create an array of a type parameter, so an Object array is filled
                // and then cast to E[].
                Object[] newData = new Object[data.length + 1];
                System.arraycopy(data, 0, newData, 0, data.length);
                newData[data.length] = value;

                @SuppressWarnings("unchecked")
                E[] tmp = (E[]) newData;
                return new ValueNode(tmp);
            } else {
                // Needs to create parent nodes
                return null;
            }
        }

        /**
         * Accepts a whole leaf only in the two states the collection constructor produces: an
         * empty root is replaced by the leaf, and a full leaf returns null so a sibling is added.
         * A partly filled leaf here would break the rule that only the last leaf may be partial.
         */
        @Override
        Node plus(ValueNode valueNode) {
            if (data.length == 0) {
                return valueNode;
            } else if (data.length == MAX_NODE_CHILDREN) {
                return null;
            } else {
                throw new RuntimeException("Logical error in " + getClass());
            }
        }

        /**
         * A one-element leaf returns null instead of an empty leaf, so its parent drops it and a
         * non-empty tree keeps no empty leaves.
         */
        @Override
        Node withoutLast() {
            if (data.length == 1) {
                return null;
            }

            Object[] newData = new Object[data.length - 1];
            System.arraycopy(data, 0, newData, 0, data.length - 1);
            @SuppressWarnings("unchecked")
            E[] tmp = (E[]) newData;
            return new ValueNode(tmp);
        }

        /**
         * Compares elements with equals; every public entry point rejects null elements.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof PersistentVector<?>.ValueNode) {
                PersistentVector<?>.ValueNode otherValueNode = (PersistentVector<?>.ValueNode) other;
                if (data.length != otherValueNode.data.length) {
                    return false;
                }
                for (int index = 0; index < data.length; index++) {
                    if (!data[index].equals(otherValueNode.data[index])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = 1;
            for (int index = 0; index < data.length; index++) {
                result = result * Constants.ReasonablePrime + data[index].hashCode();
            }
            return result;
        }
    }

    /**
     * Builds a chain of single-child TreeNodes down to a one-element leaf; level 2 gives a level-2
     * node over a level-1 node over the leaf.
     */
    private Node createNodeForValue(int level, E value) {
        if (level > 0) {
            return new TreeNode(level, createNodeForValue(level - 1, value));
        } else if (level == 0) {
            return new ValueNode(value);
        } else {
            throw new RuntimeException("Logical error in " + getClass());
        }
    }

    /**
     * Same chain for a whole leaf: level 1 wraps the leaf directly, and level 0 uses the leaf
     * itself.
     */
    private Node createNodeForValueNode(int level, ValueNode valueNode) {
        if (level > 1) {
            return new TreeNode(level, createNodeForValueNode(level - 1, valueNode));
        } else if (level == 1) {
            return new TreeNode(level, valueNode);
        } else if (level == 0) {
            return valueNode;
        } else {
            throw new RuntimeException("Logical error in " + getClass());
        }
    }

    /**
     * Branching factor, so a node at level n holds up to 32^(n+1) elements: 32 at level 0 and 1024
     * at level 1.
     */
    private static final int MAX_NODE_CHILDREN = 32;
    private final Node root;

    /**
     * Wraps an already built root; each update uses this and shares all unchanged nodes with the
     * original vector.
     */
    private PersistentVector(Node root) {
        this.root = root;
    }

    /**
     * Shares the root of the single empty instance instead of allocating a new leaf.
     */
    @SuppressWarnings("unchecked")
    public PersistentVector() {
        this.root = (Node) EmptyInstance.root;
    }

    /**
     * Builds in 32-element chunks rather than one append per element. Each full buffer becomes a
     * leaf added with plus(ValueNode), and a new level is made when the root is full; any
     * remainder becomes the last leaf. For 70 elements: the first leaf replaces the empty root,
     * the second makes a level-1 node, and the last 6 become a third child.
     */
    public PersistentVector(final Collection<? extends E> collection) {
        Object[] buffer = new Object[MAX_NODE_CHILDREN];
        int index = 0;

        @SuppressWarnings("unchecked")
        Node rootNode = (Node) EmptyInstance.root;
        for (E element : collection) {
            // Nulls are rejected here as in plus and with; leaf equality and hashing call methods
            // on each element.
            if (element == null) {
                throw new NullPointerException("Found a null element in the collection argument");
            }

            if (index < MAX_NODE_CHILDREN) {
                buffer[index] = element;
                index++;
            }
            if (index == MAX_NODE_CHILDREN) {
                ValueNode valueNode;
                @SuppressWarnings("unchecked")
                E[] tmp = (E[]) buffer;
                valueNode = new ValueNode(tmp);

                // A fresh buffer is needed because the leaf just made keeps the old array as its
                // data.
                buffer = new Object[MAX_NODE_CHILDREN];
                index = 0;

                Node newRootNode = rootNode.plus(valueNode);
                if (newRootNode == null) {
                    newRootNode = new TreeNode(rootNode, valueNode);
                }

                rootNode = newRootNode;
            }
        }

        // The leftover elements get an exactly sized array, because a leaf's array length is its
        // size.
        if (index > 0) {
            @SuppressWarnings("unchecked")
            E[] tmp = (E[]) Arrays.copyOf(buffer, index);
            ValueNode valueNode = new ValueNode(tmp);
            Node newRootNode = rootNode.plus(valueNode);

            if (newRootNode == null) {
                newRootNode = new TreeNode(rootNode, valueNode);
            }

            rootNode = newRootNode;
        }

        this.root = rootNode;
    }

    /**
     * Copies the elements through the collection constructor, so a null element throws
     * NullPointerException.
     */
    @SafeVarargs
    public PersistentVector(E... elements) {
        this(Arrays.asList(elements));
    }

    /**
     * Returns the argument itself when it is already a PersistentVector, whose nodes are not
     * changed after construction; any other collection is copied.
     */
    public static <E> PersistentVector<E> fromCollection(final Collection<E> collection) {
        if (collection instanceof PersistentVector) {
            @SuppressWarnings("unchecked")
            PersistentVector<E> result = (PersistentVector<E>) collection;
            return result;
        } else {
            return new PersistentVector<>(collection);
        }
    }

    /**
     * The cast to Void selects the private constructor below; a bare null would be ambiguous among
     * the single-argument constructors.
     */
    private static final PersistentVector<Object> EmptyInstance = new PersistentVector<Object>((Void) null);

    private PersistentVector(@SuppressWarnings("unused") Void dummy) {
        this.root = new ValueNode();
    }

    @SuppressWarnings("unchecked")
    public static <E> PersistentVector<E> empty() {
        return (PersistentVector<E>) EmptyInstance;
    }

    /**
     * Checks against the full size first, so a bad index gives IndexOutOfBoundsException and never
     * reaches the nodes' internal RuntimeException.
     */
    @Override
    public E get(int index) {
        if (index < 0 || index >= root.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size());
        }
        return root.get(index);
    }

    @SuppressWarnings("javadoc")
    public E getFirst() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return get(0);
    }

    @SuppressWarnings("javadoc")
    public E getLast() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }

        return get(size() - 1);
    }

    /**
     * Replaces one element by copying the path from the root to its leaf; returns this when index
     * already holds the same reference.
     */
    @SuppressWarnings("javadoc")
    public PersistentVector<E> with(int index, E value) {
        if (value == null) {
            throw new NullPointerException("Attempt to add a null element to an instance of " + getClass());
        }

        if (index <  0 || index >= root.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size());
        }

        Node newRoot = root.with(index, value);
        if (newRoot != root) {
            return new PersistentVector<>(newRoot);
        } else {
            return this;
        }
    }


    /**
     * When the root reports full (null), a new root one level higher takes the old root and the
     * new value; 32 appends to an empty vector fill one leaf, and the 33rd creates a level-1 root.
     */
    @SuppressWarnings("javadoc")
    public PersistentVector<E> plus(E value) {
        if (value == null) {
            throw new NullPointerException("Attempt to add a null element to an instance of " + getClass());
        }

        // The cap stops the int size from overflowing on this append.
        if (root.size() == Integer.MAX_VALUE) {
            throw new RuntimeException("Size already at Integer.MAX_VALUE (2 ^ 31 - 1, ~ 2 billion)");
        }
        Node newRoot = root.plus(value);
        if (newRoot == null) {
            newRoot = new TreeNode(root, value);
        }
        return new PersistentVector<>(newRoot);
    }

    /**
     * Appends on a local root so that only one vector is created at the end; a null element throws
     * and leaves the receiver unchanged.
     */
    @SuppressWarnings("javadoc")
    public PersistentVector<E> plusAll(Collection<? extends E> values) {
        Node currentRoot = root;
        for (E value : values) {
            if (value == null) {
                throw new NullPointerException("Attempt to add a null element to an instance of " + getClass());
            }


            if (root.size() == Integer.MAX_VALUE) {
                throw new RuntimeException("Size already at Integer.MAX_VALUE (2 ^ 31, ~ 2 billion)");
            }

            Node newRoot = currentRoot.plus(value);
            if (newRoot == null) {
                newRoot = new TreeNode(currentRoot, value);
            }
            currentRoot = newRoot;
        }
        return new PersistentVector<>(currentRoot);
    }

    /**
     * An empty vector throws; removing the only element gives the shared empty instance, because
     * the root returns null rather than an empty node.
     */
    @SuppressWarnings("javadoc")
    public PersistentVector<E> withoutLast() {
        if (root.size() == 0) {
            throw new IndexOutOfBoundsException("Called withoutLast on empty PersistentVector");
        }

        // For 33 elements, the level-1 root with leaves of 32 and 1 becomes a node holding only
        // the full leaf, and the loop below unwraps it.
        Node newRoot = root.withoutLast();
        if (newRoot == null) {
            return empty();
        } else {
            // A root with a single child gives way to it, so the shape depends on the size alone,
            // as equals expects.
            while (newRoot instanceof PersistentVector<?>.TreeNode && ((TreeNode) newRoot).nodes.length == 1) {
                newRoot = ((TreeNode) newRoot).nodes[0];
            }
            return new PersistentVector<>(newRoot);
        }
    }

    @Override
    public int size() {
        return root.size();
    }

    /**
     * Two vectors compare their roots structurally, which matches element-wise equality because
     * equal sizes give equal shapes; other objects go to AbstractList.equals, which compares
     * element by element with any List.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof PersistentVector) {
            @SuppressWarnings("rawtypes")
            PersistentVector otherVector = (PersistentVector) other;
            return root.equals(otherVector.root);
        } else {
            return super.equals(other);
        }
    }

    @Override
    public int hashCode() {
        // List's element-by-element hash, so a vector hashes like any list it equals.
        return super.hashCode();
    }

    /**
     * Formats two elements as "List [ a, b ]"; an empty vector prints "List [ ]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("List [");
        boolean first = true;
        for (E element : this) {
            sb.append(first ? " " : ", ");
            sb.append(element);
            first = false;
        }
        sb.append(" ]");

        return sb.toString();
    }


    /**
     * Keeps the stack of TreeNodes from the root to the current leaf, rather than descending from
     * the root for each element as get does.
     */
    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Seven slots are enough: a level-6 root already holds up to 32^7 = 2^35 elements,
            // more than an int size can count.
            @SuppressWarnings("unchecked")
            TreeNode[] path = new PersistentVector.TreeNode[7]; // depth >= 8 => size >= 1 billion

            int[] pathIndex = new int[7]; // 'ValueNode level' is 0, TreeNode levels are ascending
            // pathSize counts the TreeNodes above the leaves; it stays fixed after init because
            // all leaves are at one depth, so next always returns to the same bottom index.
            int pathSize = 0;
            boolean finished = false;

            ValueNode valueNode;
            int valueIndex = 0;

            // Descends along first children to the leftmost leaf and pushes each TreeNode it
            // passes; an empty root leaf marks the iterator finished at once.
            private void init() {
                Node n = root;
                while (n.size() != 0) {
                    if (n instanceof PersistentVector<?>.TreeNode) {
                        TreeNode treeNode = (TreeNode) n;
                        path[pathSize] = treeNode;
                        pathIndex[pathSize] = 0;
                        pathSize++;
                        n = treeNode.nodes[0];
                    } else {
                        valueNode = (ValueNode) n;
                        valueIndex = 0;
                        break;
                    }
                }


                if (valueNode == null || valueNode.size() == 0) {
                    if (pathSize == 0) {
                        finished = true;
                    } else {
                        throw new RuntimeException("Logical error: depth > 1 but empty");
                    }
                }
            }

            {
                init();
            }

            // finished is set as soon as the last element is returned, so no look-ahead is needed
            // here.
            @Override
            public boolean hasNext() {
                if (finished) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public E next() {
                if (finished) {
                    throw new NoSuchElementException();
                }

                E result = valueNode.data[valueIndex];
                valueIndex++;
                // The leaf is used up: climb to the deepest TreeNode that still has a later child,
                // step to that child, then descend along first children to its leftmost leaf.
                if (valueIndex == valueNode.data.length) {
                    if (pathSize > 0) {
                        int index = pathSize - 1;
                        while (true) {
                            if (pathIndex[index] < path[index].nodes.length - 1) {
                                pathIndex[index]++;
                                Node n = path[index].nodes[pathIndex[index]];
                                while (n instanceof PersistentVector<?>.TreeNode) {
                                    TreeNode treeNode = (TreeNode) n;
                                    index++;
                                    path[index] = treeNode;
                                    pathIndex[index] = 0;
                                    n = treeNode.nodes[0];
                                }
                                valueNode = (ValueNode) n;
                                valueIndex = 0;
                                break;
                            } else {
                                // No ancestor has a later child, so the tree is exhausted and the
                                // stack arrays are released.
                                if (index <= 0) {
                                    finished = true;
                                    path = null;
                                    pathIndex = null;
                                    break;
                                }
                                // drop TreeNode
                                path[index] = null;
                                pathIndex[index] = 0;
                                index--;
                            }
                        }
                    } else {
                        // With no TreeNodes above it, the root leaf was the only leaf.
                        finished = true;
                        path = null;
                        pathIndex = null;
                    }
                }
                return result;
            }
        };
    }

    /**
     * Counts levels including the leaf level: a leaf root gives 1 and a level-1 root gives 2.
     */
    int getDepth() {
        return root.level + 1;
    };

    /**
     * Orders by size first and by elements only on equal sizes, so [9] sorts before [1, 2]
     * whatever the values.
     */
    public static <E extends Comparable<E>> int compare(PersistentVector<E> lhs, PersistentVector<E> rhs) {
        int result = Integer.compare(lhs.size(), rhs.size());
        if (result != 0) {
            return result;
        } else {
            return compareLexicographically(lhs, rhs);
        }
    }

    /**
     * The first differing pair decides, and a proper prefix sorts first, so [1, 2] is less than
     * [1, 2, 3].
     */
    public static <E extends Comparable<E>> int compareLexicographically(
        PersistentVector<E> lhs, PersistentVector<E> rhs) {

        Iterator<E> lhsIterator = lhs.iterator();
        Iterator<E> rhsIterator = rhs.iterator();
        while (lhsIterator.hasNext()) {
            if (!rhsIterator.hasNext()) {
                return 1;
            }

            int result = lhsIterator.next().compareTo(rhsIterator.next());
            if (result != 0) {
                return result;
            }
        }

        if (rhsIterator.hasNext()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Comparator form of the size-first order above.
     */
    public static <E> int compare(PersistentVector<E> lhs, PersistentVector<E> rhs, Comparator<E> comparator) {
        int result = Integer.compare(lhs.size(), rhs.size());
        if (result != 0) {
            return result;
        } else {
            return compareLexicographically(lhs, rhs, comparator);
        }
    }

    /**
     * Comparator form of the lexicographic order; as above, on a shared prefix the shorter vector
     * is the smaller.
     */
    public static <E> int compareLexicographically(PersistentVector<E> lhs, PersistentVector<E> rhs, Comparator<E> comparator) {

        Iterator<E> lhsIterator = lhs.iterator();
        Iterator<E> rhsIterator = rhs.iterator();
        while (lhsIterator.hasNext()) {
            if (!rhsIterator.hasNext()) {
                return 1;
            }

            int result = comparator.compare(lhsIterator.next(), rhsIterator.next());
            if (result != 0) {
                return result;
            }
        }

        if (rhsIterator.hasNext()) {
            return -1;
        } else {
            return 0;
        }
    }
}
