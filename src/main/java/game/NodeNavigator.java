/*
 * Runs a data-driven menu whose nodes, items and destinations come from three parallel jagged
 * arrays read from a resource by load. Each update asks getKeyAction for an action and passes it
 * to move, which changes the shared static currentNode and currentIndex. Hidden items are passed
 * over when stepping through a node. Selecting an item whose destination node has exactly one
 * visible item goes on through it, and going back passes over parents with at most one visible
 * item, unless flag bit0 is set on that node.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Generic data-driven node navigation engine.
 *
 * 3-array tuple format:
 *   links[nodeId]   = [.., .., startIndex, flags, returnInfo]
 *                     flags bit0 set = never skip the node automatically,
 *                     returnInfo = parentNode | parentIndex << 16
 *   items[nodeId]   = [itemId, itemId, ...]  — bit31 = not selectable, bit30 = hidden (skipped while moving)
 *   targets[nodeId] = [destNode, destNode, ...] — parallel to items
 *
 * Concrete games override getKeyAction(), onStart(), onRelease(), render(),
 * and optionally onSelect(), onLeave().
 */
public class NodeNavigator implements GameScreen {

    public static int currentNode;   // active node
    public static int currentIndex;  // selected item
    public static int nextScreen;

    private static int nodeCount;
    public static int[][] items;     // per-node item arrays
    public static int[][] links;     // [.., .., startIndex, flags, returnInfo]
    public static int[][] targets;   // per-node dest arrays (parallel to items)

    /**
     * When false, stepping past either end of a node's items does nothing instead of wrapping.
     */
    private static boolean wrapAround = true;

    public final int update(int delta) {
        int key = getKeyAction();
        if (key != 0) {
            move(key, currentNode, currentIndex);
        }
        return nextScreen;
    }

    public final void start() {
        // update returns this value on every call, so it stays 2 until other code assigns it.
        nextScreen = 2;
        onStart();
    }

    public final void release() {
        onRelease();
    }

    // --- movement ---

    public final void move(int action, int node, int index) {
        switch (action) {
        case 3: // next item
            if (index == items[currentNode].length - 1) {
                if (!wrapAround) break;
                index = 0;
            } else {
                index++;
            }
            moveTo(3, index);
            break;

        case 4: // previous item
            if (index == 0) {
                if (!wrapAround) break;
                index = items[currentNode].length - 1;
            } else {
                index--;
            }
            moveTo(4, index);
            break;

        case 2: // select / enter node
            // Bit31 marks an item as not selectable, so neither onSelect nor entry happens.
            if ((items[node][index] & 0x80000000) != 0) break;
            onSelect(node, index, items[node][index]);
            // onSelect has already run, so an item whose destination is negative or not below
            // nodeCount acts as a plain action with no node change.
            if (targets[node][index] < 0 || targets[node][index] >= nodeCount) break;
            currentIndex = links[currentNode = targets[node][index]][2];
            // Packs the return point, for example node 3 and index 2 give 3 | 2 << 16 = 131075,
            // which case 1 splits back into 3 and 2.
            links[currentNode][4] = node | index << 16;
            int dest = targets[node][index];
            if ((links[dest][3] & 1) == 0) {
                // A destination with exactly one visible item is selected again at once, so chains
                // of such nodes are passed through in one step.
                if (countVisible(dest) == 1) {
                    move(2, currentNode, currentIndex);
                }
            }
            break;

        case 1: // back
            int prevNode = links[node][4] & 0xFFFF;
            int prevIdx = links[node][4] >> 16;
            if ((links[prevNode][3] & 1) == 0) {
                // A parent with at most one visible item is not stopped at; recursion continues
                // from that parent's own return info.
                if (countVisible(prevNode) <= 1) {
                    move(1, prevNode, prevIdx);
                    break;
                }
            }
            onLeave(currentNode);
            currentNode = prevNode;
            currentIndex = prevIdx;
            break;
        }
    }

    private final void moveTo(int dir, int newIndex) {
        // Bit30 marks a hidden item; recursing in the same direction keeps stepping until a
        // visible item is reached.
        if ((items[currentNode][newIndex] & 0x40000000) == 0) {
            currentIndex = newIndex;
        } else {
            move(dir, currentNode, newIndex);
        }
    }

    private static int countVisible(int node) {
        int count = 0;
        // A null item array counts as zero visible items.
        if (items[node] != null) {
            for (int i = 0; i < items[node].length; i++) {
                if ((items[node][i] & 0x40000000) == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    // --- overridden by subclasses ---

    public void onRelease() {}

    protected int getKeyAction() { return 0; }

    public int onStart() { return 0; }

    public void render(Graphics g) {}

    public void pause() {}

    public void resume() {}

    // --- data loading ---

    public static void load(String path) {
        try {
            InputStream is = GameCanvas.getResourceStream(path);
            // The reads must follow the resource's order: links, then items, then targets.
            links = ByteUtil.readJaggedArray(is);
            items = ByteUtil.readJaggedArray(is);
            targets = ByteUtil.readJaggedArray(is);
            is.close();
            // Destinations are bounded by this count in the select case.
            nodeCount = items.length;
        } catch (IOException e) {}
    }

    public static void unload() {
        ByteUtil.clearArray(items);
        ByteUtil.clearArray(links);
        ByteUtil.clearArray(targets);
        items = null;
        links = null;
        targets = null;
    }

    protected boolean onLeave(int node) { return true; }
    protected boolean onSelect(int node, int index, int item) { return true; }
}
