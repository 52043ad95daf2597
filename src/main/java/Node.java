public final class Node implements GameConstants {
    Node prev;
    Node next;
    byte kind;
    int key;
    int value;
    int extra;
    int flags;
    short tag;
    static Node[] pool;
    static int poolTop;
    
    private Node() {
        this.reset();
    }
    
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
    
    final void recycleChain() {
        for (Node next = Node.this.next; null != next; next = next.next) {
            next.recycle();
        }
    }
    
    final int countNodes() {
        int n = 0;
        Node next = Node.this;
        while (null != next) {
            ++n;
            next = next.next;
        }
        return n;
    }
    
    final Node nodeAt(final int n) {
        Node next = null;
        if (n < 0) {
            return next;
        }
        next = Node.this;
        for (int i = 0; i < n; ++i) {
            next = next.next;
        }
        return next;
    }
    
    final Node last() {
        Node next;
        for (next = Node.this; null != next.next; next = next.next) {}
        return next;
    }
    
    final Node findFloor(final int n) {
        Node next = Node.this;
        while (null != next) {
            if (null == next.next) {
                return next;
            }
            if (next.next.key >= n) {
                return next;
            }
            next = next.next;
        }
        return next;
    }
    
    final Node findByKey(final int n) {
        for (Node next = Node.this.next; null != next; next = next.next) {
            if (next.key == n) {
                return next;
            }
        }
        return null;
    }
    
    private Node findSlot(final int n) {
        Node next = null;
        if (Node.this.key == n) {
            return Node.this;
        }
        if (Node.this.key > n) {
            return next;
        }
        next = Node.this;
        while (null != next.next) {
            if (next.next.key > n) {
                return next;
            }
            next = next.next;
        }
        return next;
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
    static void update(final Node node, final int n, final int n2, final int n3, final int n4, final int n5) {
        Node root = null;
        final Node node2 = null;
        if (node == null) {
            return;
        }
        Node node3 = n < node.key ? node.findByKey(n) : node.findSlot(n);
        if (node3 == null) {
            if (n3 > 0) {
                root = obtain();
                root.key = n;
                root.value = n3;
                root.extra = n4;
                root.flags = n5;
                node.insertAfter(root);
            }
            return;
        }
        if (node3.key == n) {
            node3.value = GameCanvas.applyOperation(node3.value, n2, n3);
            if (node3.value <= 0) {
                if (node.equals(node3)) {
                    return;
                }
                node3.unlink();
                node3.recycle();
            }
            return;
        }
        if (n3 > 0) {
            final Node node4 = root = obtain();
            node4.key = n;
            root.value = n3;
            root.extra = n4;
            root.flags = n5;
            node3.insertAfter(root);
        }
    }
    
    final void unlink() {
        if (null != Node.this.prev) {
            Node.this.prev.next = Node.this.next;
        }
        if (null != Node.this.next) {
            Node.this.next.prev = Node.this.prev;
        }
        Node.this.next = null;
        Node.this.prev = null;
    }
    
    final void copyFrom(final Node node) {
        Node.this.key = node.key;
        Node.this.kind = node.kind;
        Node.this.value = node.value;
        Node.this.extra = node.extra;
        Node.this.flags = node.flags;
    }
    
    static {
        Node.pool = null;
        Node.poolTop = 0;
    }
}
