/**
 * Pooled doubly linked nodes holding an integer key, value, extra and flags, kept behind a head
 * node as lists sorted by ascending key. initPool must run once before obtain is called. obtain
 * pops a node from a fixed stack of 1024 and recycle pushes it back, so nodes are not allocated
 * after start-up. update is the main entry point: it locates the entry, changes its value through
 * GameCanvas.applyOperation, and inserts or removes nodes so the key order holds.
 */
public final class Node implements GameConstants {
    Node prev;
    Node next;
    byte kind;
    int key;
    int value;
    int extra;
    int flags;
    short tag;
    /**
     * Stack of free nodes; poolTop is the index of the next one to hand out, so 1023 means all are
     * free.
     */
    static Node[] pool;
    static int poolTop;
    
    private Node() {
        this.reset();
    }
    
    /**
     * Leaves flags and tag as they were; update sets flags itself after each obtain.
     */
    private void reset() {
        Node.this.prev = null;
        Node.this.next = null;
        Node.this.kind = 0;
        Node.this.key = 0;
        Node.this.value = 0;
        Node.this.extra = 0;
    }
    
    static void initPool() {
        if (Node.pool == null) {
            Node.pool = new Node[1024];
            Node.poolTop = 1023;
            for (int i = 0; i < 1024; ++i) {
                Node.pool[i] = new Node();
            }
        }
    }
    
    /**
     * Each call takes one node and lowers poolTop, so calls must be balanced by recycle to keep
     * poolTop at zero or above.
     */
    static Node obtain() {
        final Node node = Node.pool[Node.poolTop];
        --Node.poolTop;
        node.reset();
        return node;
    }
    
    final void recycle() {
        ++Node.poolTop;
        Node.pool[Node.poolTop] = Node.this;
    }
    
    /**
     * Returns every node after this one to the pool but not this one, so a head can be reused.
     */
    final void recycleChain() {
        for (Node node = Node.this.next; null != node; node = node.next) {
            node.recycle();
        }
    }
    
    /**
     * Counts this node as well, so a lone head gives 1.
     */
    final int countNodes() {
        int n = 0;
        Node node = Node.this;
        while (null != node) {
            ++n;
            node = node.next;
        }
        return n;
    }
    
    /**
     * Index 0 is this node itself, and each step follows next.
     */
    final Node nodeAt(final int index) {
        if (index < 0) {
            return null;
        }
        Node node = Node.this;
        for (int i = 0; i < index; ++i) {
            node = node.next;
        }
        return node;
    }
    
    final Node last() {
        Node node;
        for (node = Node.this; null != node.next; node = node.next) {}
        return node;
    }
    
    /**
     * Returns the node just before the first successor whose key is at least the given key, or the
     * tail; for keys 0, 3, 7 and key 5 it returns the node with key 3.
     */
    final Node findFloor(final int key) {
        Node node = Node.this;
        while (null != node) {
            if (null == node.next) {
                return node;
            }
            if (node.next.key >= key) {
                return node;
            }
            node = node.next;
        }
        return node;
    }
    
    /**
     * Starts after this node, so the head's own key is never matched.
     */
    final Node findByKey(final int key) {
        for (Node node = Node.this.next; null != node; node = node.next) {
            if (node.key == key) {
                return node;
            }
        }
        return null;
    }
    
    /**
     * Returns the last node whose key is at most the given key; for keys 0, 3, 7, key 5 gives 3
     * and key 7 gives 7, while a key below the head's gives null.
     */
    private Node findSlot(final int key) {
        if (Node.this.key == key) {
            return Node.this;
        }
        if (Node.this.key > key) {
            return null;
        }
        Node node = Node.this;
        while (null != node.next) {
            if (node.next.key > key) {
                return node;
            }
            node = node.next;
        }
        return node;
    }
    
    final void insertAfter(final Node node) {
        if (null != Node.this.next) {
            Node.this.next.prev = node;
            node.next = Node.this.next;
        }
        Node.this.next = node;
        node.prev = Node.this;
    }
    
    // Adds to, changes or removes the entry with the given key in a list sorted by key.
    static void update(final Node head, final int key, final int op, final int amount, final int extra, final int flags) {
        Node entry = null;
        if (head == null) {
            return;
        }
        // A key below the head's cannot be placed in order, so only an existing match is looked
        // for; if none exists the new entry goes right after the head.
        Node slot = key < head.key ? head.findByKey(key) : head.findSlot(key);
        if (slot == null) {
            // Only a positive amount creates an entry, so zero or negative changes to a missing
            // key do nothing.
            if (amount > 0) {
                entry = obtain();
                entry.key = key;
                entry.value = amount;
                entry.extra = extra;
                entry.flags = flags;
                head.insertAfter(entry);
            }
            return;
        }
        if (slot.key == key) {
            slot.value = GameCanvas.applyOperation(slot.value, op, amount);
            if (slot.value <= 0) {
                // The head is never removed, even when its value drops to zero or less.
                if (head.equals(slot)) {
                    return;
                }
                slot.unlink();
                slot.recycle();
            }
            return;
        }
        if (amount > 0) {
            entry = obtain();
            entry.key = key;
            entry.value = amount;
            entry.extra = extra;
            entry.flags = flags;
            // Inserting after the last node whose key is lower keeps the list sorted.
            slot.insertAfter(entry);
        }
    }
    
    final void unlink() {
        if (null != Node.this.prev) {
            Node.this.prev.next = Node.this.next;
        }
        if (null != Node.this.next) {
            Node.this.next.prev = Node.this.prev;
        }
        // Clearing its own links lets the node be recycled or inserted elsewhere.
        Node.this.next = null;
        Node.this.prev = null;
    }
    
    /**
     * Copies the data fields only; links and tag are left untouched.
     */
    final void copyFrom(final Node node) {
        Node.this.key = node.key;
        Node.this.kind = node.kind;
        Node.this.value = node.value;
        Node.this.extra = node.extra;
        Node.this.flags = node.flags;
    }
}
