package at.dortevan.mutabor;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * A persistent (immutable) Set datastructure.
 *
 * A PersistentHashSet is logarithmic in all operations (in theory). Except for
 * iteration, where it's linear of course.
 *
 * The data structure resembles a modified trie (prefix tree) based on hash codes
 * ("HAMT", or Hash array mapped trie) of the elements.
 */
public class PersistentHashSet<E> extends AbstractSet<E> {
    /**
     * Each level takes 5 hash bits, at shifts 0, 5, ..., 30. That is 7 levels: 32 / 5 = 6, plus 1
     * for the 2 leftover bits. The last level uses only those 2 bits and has 4 slots.
     */
    private static final int SHIFT_PER_LEVEL = 5;
    /**
     * Maximum number of children of an internal {@link Node}.
     */
    private static final int MAX_NODE_CHILDREN = 1 << SHIFT_PER_LEVEL;
    private static final int HASH_BITS = Integer.SIZE;
    /**
     * Maximum depth of a tree.
     */
    private static final int MAX_DEPTH = HASH_BITS / SHIFT_PER_LEVEL
            + (HASH_BITS % SHIFT_PER_LEVEL == 0 ? 0 : 1);
    
    private abstract class Node {
        /**
         * Number of bits the hash is shifted at this node's level.
         */
        final int shift;
        
        /**
         * Number of entries in this subtree. It is 1 for an EntryNode, the array length for a
         * MultiNode and the sum over the children for a TreeNode.
         */
        final int size;
        
        Node(int shift, int size) {
            super();
            this.shift = shift;
            this.size = size;
        }
        
        /**
         * Contains a provided entry (and its hash), according to the hashcode of the entry
         * @param entry The entry sought
         * @param hash The hashcode of the entry 
         */
        abstract boolean contains(E entry, int hash);
        
        /**
         * Contains a provided entry, according to the hashcode of the entry
         * @param entry The entry sought
         */
        abstract boolean contains(E entry);
        
        /**
         * Creates a new node with an entry added
         * @param entry The entry
         * @param hash Its hashCode
         * @return A node including the entry
         */
        abstract Node plus(E entry, int hash);
        
        /**
         * Create a node without the provided entry.
         * @param entry The entry
         * @param hash Its hashCode
         * @return A node without the entry, or null if no further element is remaining
         */
        abstract Node minus(E entry, int hash);
        
        /**
         * Iterates through this node an its child nodes or entries
         */
        abstract void foreach(Consumer<E> f);
    }
    
    /**
     * Leaf node in the datastructure holding a single entry.
     */
    private final class EntryNode extends Node {
        final E entry;
        final int hash;
        EntryNode(int shift, E entry, int hash) {
            super(shift, 1);
            this.entry = entry;
            this.hash = hash;
        }
        @Override
        boolean contains(E otherEntry, int otherHash) {
            return contains(otherEntry);
        }
        @Override
        boolean contains(E otherEntry) {
            // The hash is not compared here; equals() alone decides.
            return otherEntry.equals(entry);
        }
        @Override
        Node plus(E otherEntry, int otherHash) {
            // The entry is already stored, so nothing changes.
            if(otherHash == hash && otherEntry.equals(entry)) {
                return this;
            }
            // The shift of an EntryNode is the level at which it would split. While hash bits
            // remain (shifts 0 to 30), it splits into a TreeNode at that level. At shift 35 all 32
            // bits have matched along the path, so both entries have the same hash and can only be
            // kept side by side.
            if(shift < HASH_BITS) {
                // divide nodes at deterministic tree level based on hash
                return createTreeNode(shift, entry, hash, otherEntry, otherHash);
            } else {
                return new MultiNode(shift, (E[])new Object[]{entry, otherEntry});
            }
        }
        @Override
        Node minus(E otherEntry, int otherHash) {
            if(otherHash == hash && otherEntry.equals(entry)) {
                return null;
            } else {
                return this;
            }
        }
        @Override
        void foreach(Consumer<E> f) {
            f.accept(entry);
        }
        
    }
    
    /**
     * Leaf hash node in the datastructure with multiple values, used when the
     * max tree depth has been reached.
     */
    private final class MultiNode extends Node {
        final E[] data;
        MultiNode(int shift, E[] data) {
            super(shift, data.length);
            this.data = data;
        }
        @Override
        boolean contains(E entry, int hash) {
            // no real need to have the hash, linear search has to be done on all elements.
            return contains(entry);
        }
        @Override
        boolean contains(E entry) {
            for(E element : data) {
                if(entry.equals(element)) {
                    return true;
                }
            }
            return false;
        }
        @Override
        Node plus(E entry, int hash) {
            // now look for the value in the collisions
            int size = data.length;
            for(int i = 0; i < size; i++) {
                E element = data[i];
                if(entry.equals(element)) {
                    return this;
                }
            }
            
            // Copy into a new array; the old array stays untouched for the old node.
            Object[] newElements = new Object[size + 1];
            System.arraycopy(data, 0, newElements, 0, size);
            newElements[size] = entry;
            return new MultiNode(shift, (E[])newElements);
        }
        @Override
        Node minus(E entry, int hash) {
            int size = data.length;
            for(int i=0;i<size;i++) {
                E element = data[i];
                if(entry.equals(element)) {
                    if (data.length == 1) {
                        // just one element left
                        return null;
                    } else if (data.length == 2) {
                        // Every entry of a MultiNode has the same full 32-bit hash, because all
                        // bits were used on the path to it. So the removed entry's hash is also
                        // the hash of the survivor. With two elements, (i + 1) % 2 picks the other
                        // one: 0 gives 1, 1 gives 0.
                        int remainIndex = (i + 1) % 2;
                        return new EntryNode(shift, data[remainIndex], hash);
                    } else {
                        Object[] newElements = new Object[data.length - 1];
                        // copy from 0 to i
                        System.arraycopy(data, 0, newElements, 0, i);
                        // copy from i + 1 to end of data
                        System.arraycopy(data, i + 1, newElements, i, data.length - i - 1);
                        return new MultiNode(shift, (E[])newElements);
                    }
                }
            }
            return this;
        }
        void foreach(Consumer<E> f) {
            for(E element:data) {
                f.accept(element);
            }
        }
    }
    
    private static final PersistentHashSet<?> EmptyInstance = new PersistentHashSet<>();
    private final Node root;
    
    private final class TreeNode extends Node {
        final Node nodes[];
        private TreeNode(int shift, int size, Node nodes[]) {
            super(shift, size);
            this.nodes = nodes;
            check();
        }
        private TreeNode(int shift, E entry, int hash) {
            super(shift, 1);
            // The slot count depends on the level: 32 for shifts 0 to 25, and 4 at shift 30, where
            // only 2 hash bits remain.
            nodes = new PersistentHashSet.Node[sizeForShift(shift)];
            check();
            // mask is already set here: field initializers run right after super(), before the
            // rest of the constructor body.
            int i = ((hash >> shift) & mask);
            nodes[i] = new EntryNode(shift + SHIFT_PER_LEVEL, entry, hash);
        }
        /**
         * Check every instantiation of this class if the depth is valid and throw a runtime
         * exception if maximum has been reached. We always want to make sure we succeed, so a
         * data structure with wrong max level should be visible immediately
         */
        void check() {
            if(shift >= HASH_BITS) {
                throw new RuntimeException("Logical error in " + getClass());
            }
        }
        
        /**
         * The mask for the current level. So the shift can be applied to the hash. Highest
         * level is 0.
         */
        final int mask = maskForShift(shift);
        
        @Override
        boolean contains(E entry, int hash) {
            // Arithmetic >> copies the sign bit, but the mask keeps only the in-range bits. So
            // negative hashes still index within the array.
            int i = ((hash >> shift) & mask);
            if(nodes[i] != null) {
                // bit position is set for an entry
                return nodes[i].contains(entry, hash);
            } else {
                return false;
            }
        }
        
        @Override
        boolean contains(E entry) {
            // The hash is computed once at the root and passed down to every lower level.
            return contains(entry, entry.hashCode());
        }
        
        @Override
        TreeNode plus(E entry, int hash) {
            int i = ((hash >> shift) & mask);
            Node subnode = nodes[i];
            Node nodes[];
            int size;
            if(subnode != null) {
                Node replacement = subnode.plus(entry, hash);
                
                if(replacement == subnode) {
                    // no change
                    return this;
                } else {
                    // Clone before writing, because older set versions may still share this node's
                    // array. The size difference is 1 whenever the child changed.
                    nodes = this.nodes.clone();
                    size = this.size + (replacement.size - subnode.size);
                }
                nodes[i] = replacement;
            } else {
                nodes = this.nodes.clone();
                size = this.size + 1;
                nodes[i] = new EntryNode(shift + SHIFT_PER_LEVEL, entry, hash);
            }

            return new TreeNode(shift, size, nodes);
        }

        
        @Override
        Node minus(E entry, int hash) {
            int i = ((hash >> shift) & mask);
            Node subnode = nodes[i];

            if(subnode != null) {
                Node replacement = subnode.minus(entry, hash);
                
                if(replacement == subnode) {
                    // no change
                    return this;
                }
                
                final Node nodes[];
                final int size;
                
                // A child returns null only when its last entry is removed. So a null from a
                // subnode larger than 1 means the size bookkeeping does not add up.
                if(replacement == null) {
                    // subnode will be unref'd from this node
                    if(this.size == 1) {
                        // we would end up with an empty node --> return null
                        return null;
                    } else if(subnode.size == 1) {
                        nodes = this.nodes.clone();
                        nodes[i] = null;
                        size = this.size - 1;
                    } else {
                        throw new RuntimeException("Logical error: subnode of size " + subnode.size + " returned null on without");
                    }
                } else {
                    nodes = this.nodes.clone();
                    nodes[i] = replacement;
                    size = this.size + (replacement.size - subnode.size);
                }
                // A TreeNode left with a single entry is not collapsed; it stays a TreeNode.
                return new TreeNode(shift, size, nodes);
            } else {
                // Entry does not exist --> no change
                return this;
            }
        }
        
        void foreach(Consumer<E> f) {
            // Children are visited in slot order, which is by low-order hash bits first. This is
            // the same order the iterator uses, not insertion order.
            for(int i = 0; i < nodes.length; i++) {
                Node entry = nodes[i];
                if(entry != null) {
                    entry.foreach(f);
                }
            }
        }
        
    }

    /**
     * Creates a tree node holding two entries at a deterministic level in the tree
     */
    private TreeNode createTreeNode(int shift, E entry1, int hash1, E entry2, int hash2) {
        int mask = maskForShift(shift);
        Node nodes[] = new PersistentHashSet.Node[sizeForShift(shift)];
        
        int i1 = ((hash1 >> shift) & mask);

        EntryNode entryNode1 = new EntryNode(shift + SHIFT_PER_LEVEL, entry1, hash1);
        nodes[i1] = entryNode1;
        
        int i2 = ((hash2 >> shift) & mask);
        int size;
        // Both entries fall in the same slot. The EntryNode's own plus goes one level deeper
        // (shift + 5) and repeats until the indexes differ or the bits run out and a MultiNode
        // holds both. The caller already ruled out equality, so the resulting size is 2.
        if (i2 == i1) {
            Node subnode = entryNode1.plus(entry2, hash2);
            nodes[i2] = subnode;
            size = subnode.size;
        } else {
            EntryNode entryNode2 = new EntryNode(shift + SHIFT_PER_LEVEL, entry2, hash2);
            nodes[i2] = entryNode2;
            size = 2;
        }
        
        return new TreeNode(shift, size, nodes);
    }

    @Override
    public Iterator<E> iterator() {
        return new IteratorImpl();
    }
    
    public ArrayList<E> toList() {
        ArrayList<E> result = new ArrayList<>(size());
        for (E entry:this) {
            result.add(entry);
        }
        return result;
    }
    
    private class IteratorImpl implements Iterator<E> {
        
        /**
         * Tree nodes along the current path and the child index taken in each of them
         */
        TreeNode path[] = new PersistentHashSet.TreeNode[MAX_DEPTH];
        /**
         * MAX_DEPTH (7) slots are enough. TreeNodes exist only at shifts 0 to 30, and check() in
         * every TreeNode constructor rejects deeper ones.
         */
        int pathIdx[] = new int[MAX_DEPTH];
        /**
         * Depth of the current path into the tree.
         */
        int pathSize = 0;
        /**
         * hasNext only reads this flag. next() sets it when it hands out the last entry, so no
         * look-ahead is needed.
         */
        boolean finished = false;
        
        /**
         * Marks were in the value chain we are or null if tree has no values
         */
        Node valueNode;
        
        /**
         * Marks were in the value array we are or 0...valueChunkSize
         */
        int valueIdx = 0;
        
        private IteratorImpl() {
            if(root == null) {
                finished = true;
                return;
            }
            
            Node node = root;
            
            while(node instanceof PersistentHashSet.TreeNode) {
                TreeNode treeNode = (TreeNode)node;
                // find child node that is not null
                int idx = 0;
                // This loop ends because every TreeNode has at least one child. minus returns null
                // rather than leave a TreeNode empty.
                while (treeNode.nodes[idx] == null) {
                    idx++;
                }
                path[pathSize] = treeNode;
                pathIdx[pathSize] = idx;
                pathSize++;
                node = treeNode.nodes[idx];
            }
            this.valueNode = node;
            this.valueIdx = 0;
            if (this.valueNode == null || this.valueNode.size == 0) {
                // no items at all
                if (pathSize != 0) {
                    throw new RuntimeException("Logical error: depth > 1 but empty");
                }
                finished = true;
            }
        }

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
                // thrown only if user is iterating the array despite not hasNext 
                throw new NoSuchElementException();
            } else {
                E result;
                int valueArrayLength;
                if (valueNode instanceof EntryNode) {
                    EntryNode e = (EntryNode)valueNode;
                    result = e.entry;
                    valueArrayLength = 1;
                } else {
                    
                    MultiNode multiNode = (MultiNode)valueNode;
                    result = multiNode.data[valueIdx];
                    valueArrayLength = multiNode.data.length;
                }
                
                valueIdx++;
                if (valueIdx == valueArrayLength) {
                    // The current leaf is used up. Climb the path to the nearest TreeNode that has
                    // a later non-null child, then descend to that child's leftmost leaf.
                    if (pathSize > 0) {
                        /**
                         * Now inspect the tree up to find next value.
                         */
                        int idx = pathSize - 1;
                        while (true) {
                            TreeNode currentTreeNode = path[idx];
                            int nextPathIdx = pathIdx[idx] + 1;
                            while (
                                    nextPathIdx < currentTreeNode.nodes.length &&
                                    currentTreeNode.nodes[nextPathIdx] == null) {
                                nextPathIdx++;
                            }
                            if (nextPathIdx < currentTreeNode.nodes.length) {
                                pathIdx[idx] = nextPathIdx;
                                
                                Node newSubnode = currentTreeNode.nodes[nextPathIdx];
                                while(newSubnode instanceof PersistentHashSet.TreeNode) {
                                    TreeNode treeNode = (TreeNode)newSubnode;
                                    // find child node that is not null
                                    int nextSubPathIdx = 0;
                                    while (treeNode.nodes[nextSubPathIdx] == null) {
                                        nextSubPathIdx++;
                                    }
                                    // Descending pushes a level. idx stays equal to pathSize - 1
                                    // throughout.
                                    idx++;
                                    path[idx] = treeNode;
                                    pathIdx[idx] = nextSubPathIdx;
                                    pathSize++;
                                    newSubnode = treeNode.nodes[nextSubPathIdx];
                                }
                                this.valueNode = newSubnode;
                                this.valueIdx = 0;
                                break;
                            }
                            
                            // The root has no further children, so iteration ends here.
                            if (idx <= 0) {
                                // done
                                finished = true;
                                path = null;
                                pathIdx = null;
                                break;
                            }
                            // Pop this level before trying the next child of the parent.
                            pathSize--;
                            path[idx] = null;
                            pathIdx[idx] = 0;
                            idx--;
                        }
                    } else {
                        finished = true;
                        path = null;
                        pathIdx = null;
                    }
                }
                
                return result;
            }
        }
        
    }
    
    void foreach(Consumer<E> f) {
        if (root == null) {
            return;
        }
        root.foreach(f);
    }
    
    public PersistentHashSet() {
        root = null;
    }
    
    public PersistentHashSet(Collection<E> entries) {
        root = rootForCollection(entries);
    }
    
    /**
     * @return The singleton EMPTY instance of the datastructure
     */
    public static <E> PersistentHashSet<E> empty() {
        // The cast is unchecked. The instance has no elements, so no element of the wrong type can
        // come out of it.
        return (PersistentHashSet<E>)EmptyInstance;
    }
    
    private Node rootForCollection(Collection<E> entries) {
        Node root = null;
        
        for (E entry:entries) {
            if (root == null) {
                // Duplicates in the collection collapse, because plus returns the same node for an
                // entry already present.
                root = new EntryNode(0, entry, entry.hashCode());
            } else {
                root = root.plus(entry, entry.hashCode());
            }
        }
        return root;
    }
    
    private PersistentHashSet(Node root) {
        this.root = root;
    }
    @Override
    public int size() {
        if (root == null) {
            return 0;
        } else {
            return root.size;
        }

    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Set [");
        boolean first = true;
        for(E element : this) {
            // Output looks like "Set [ a, b ]"; an empty set gives "Set [ ]".
            sb.append(first ? " " : ", ");
            sb.append(element);
            first = false;
        }
        sb.append(" ]");
        return sb.toString();
    }
    
    @Override
    public boolean contains(Object o) {
        // The cast is unchecked, so an object of another type simply fails equals(). A null
        // argument throws NullPointerException.
        if(root == null) {
            return false;
        } else {
            return root.contains((E)o);
        }
    }
    
    public PersistentHashSet<E> plus(E entry) {
        if(root == null) {
            // Entries must be non-null, since hashCode() is called on them. A lone entry becomes a
            // root EntryNode at shift 0, which splits into a level-0 TreeNode on the next distinct
            // insert.
            return new PersistentHashSet<>(new EntryNode(0, entry, entry.hashCode()));
        } else {
            return new PersistentHashSet<>(root.plus(entry, entry.hashCode()));
        }
    }
    
    public PersistentHashSet<E> plusAll(Collection<E> entries) {
        PersistentHashSet<E> result = this;
        for(E entry:entries) {
            // Each step builds a new set; earlier versions stay unchanged.
            result = result.plus(entry);
        }
        return result;
    }
    
    public PersistentHashSet<E> minus(E entry) {
        if(root == null) {
            return this;
        } else {
            // root.minus returns null when the last entry is removed, which gives a set with a
            // null root, i.e. an empty set.
            return new PersistentHashSet<>(root.minus(entry, entry.hashCode()));
        }
    }
    
    // helper funcs ========================================

    private static int sizeForShift(int shift) {
        // Example: shift 0 gives 1L << 32, which is capped at 32; shift 30 gives 4. A long is used
        // because int 1 << 32 would wrap to 1.
        long longLength = 1L << (HASH_BITS - shift);
        if(longLength <= 0) {
            throw new IllegalArgumentException("shift [" + shift + "] too big for " + HASH_BITS
                    + " hash bits");
        } else if(longLength < MAX_NODE_CHILDREN) {
            return (int)longLength;
        } else {
            return MAX_NODE_CHILDREN;
        }
    }

    /**
     * Calculate the bit mask to apply to a hash at a certain level.
     */
    private static int maskForShift(int shift) {
        // Example: shift 0 gives mask 0b11111 (31). Shift 30 leaves 2 bits, giving mask 0b11 (3),
        // which matches the 4 slots from sizeForShift.
        int maxBitSize = HASH_BITS - shift;
        int maskBits = maxBitSize < SHIFT_PER_LEVEL ? maxBitSize : SHIFT_PER_LEVEL;
        int mask = 0;
        for(int i = 0; i < maskBits; i++) {
            mask <<= 1;
            mask |= 1;
        }
        return mask;
    }

}
