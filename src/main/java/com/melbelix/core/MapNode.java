/*
 * Holds a registry of map nodes loaded from the "mapinfo" resource and searches it for routes
 * between maps. load fills the shared static registry. It creates each node through getOrCreate,
 * so a node named as a link target before its own record is the same object that is filled in
 * later. Each node keeps parallel lists of neighbor nodes and link coordinates, which getLink
 * reads back. findRoute clears every node's visited flag, runs the depth-first findPaths from the
 * start node, and returns the recorded path with the fewest nodes.
 */
package com.melbelix.core;

import com.alveza.StringTranslator;
import com.alveza.resource.ResourceManager;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.Logger;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MapNode {
    /**
     * Shared by all lookups and searched linearly by id, so each lookup costs time proportional to
     * the number of nodes.
     */
    private static ArrayBackedList registry = new ArrayBackedList();
    /**
     * Set at the start of load so that the getOrCreate calls made while loading do not start a
     * second load.
     */
    private static boolean loaded = false;
    public String name;
    public byte category;
    public short level;
    private byte flags;
    /**
     * Marks a node as already entered during the current findPaths search; findRoute resets it on
     * every registered node before searching.
     */
    boolean visited = false;
    /**
     * neighbors and links are parallel: the Point2 at index i in links belongs to the node at
     * index i in neighbors.
     */
    public ArrayBackedList neighbors = new ArrayBackedList(1);
    private ArrayBackedList links = new ArrayBackedList(1);
    public final short id;

    private MapNode(short id) {
        this.id = id;
    }

    /**
     * Returns the registered node with this id, or appends a new empty node, so repeated ids yield
     * the same object; the search compares the full int, while a new node stores the id narrowed
     * to short.
     */
    public static MapNode getOrCreate(int id) {
        if (!loaded) {
            load();
        }

        int count = registry.size();

        for(int i = 0; i < count; ++i) {
            MapNode node = (MapNode)registry.get(i);
            if (node.id == id) {
                return node;
            }
        }

        MapNode newNode = new MapNode((short)id);
        registry.addLast(newNode);
        return newNode;
    }

    static {
        // Runs when the class is first used, so find and getFlags see loaded data even though they
        // never call load themselves.
        load();
    }

    private void addLink(MapNode neighbor, int x, int y) {
        this.neighbors.addLast(neighbor);
        this.links.addLast(new Point2(x, y));
    }

    /**
     * Depth-first search that appends to results each node list from the start to destination. A
     * node is entered only once per search because of visited. When a direct neighbor is the
     * destination, the path through it is recorded and the other neighbors of current are not
     * explored. Example: with links 1->2, 2->3 and 1->3, searching from 1 to 3 records only [1,
     * 3].
     */
    private static void findPaths(MapNode current, short origin, short destination, int previousId, LinkedObjectList pathStack, ArrayBackedList results) {
        if (!current.visited) {
            current.visited = true;
            // Only true when the start itself is the destination, because a recursive call happens
            // only after the neighbor check below has found no direct destination.
            if (current.id == destination) {
                ArrayBackedList path = new ArrayBackedList();
                path.addAll(pathStack);
                path.addLast(current);
                results.addLast(path);
            } else {
                int linkCount = current.neighbors.size();
                pathStack.push(current);

                int i;
                for(i = 0; i < linkCount; ++i) {
                    MapNode neighbor = (MapNode)current.neighbors.get(i);
                    if (neighbor.id == destination) {
                        ArrayBackedList path = new ArrayBackedList();
                        path.addAll(pathStack);
                        path.addLast(neighbor);
                        results.addLast(path);
                        // Undoes the push of current before this early return, as the removeLast
                        // at the end does on the normal exit.
                        pathStack.removeLast();
                        return;
                    }
                }

                for(i = 0; i < linkCount; ++i) {
                    MapNode neighbor = (MapNode)current.neighbors.get(i);
                    // Skips self-links, the origin and the node just come from; any other revisit
                    // is stopped by the visited check.
                    if (neighbor.id != current.id && neighbor.id != origin && neighbor.id != previousId) {
                        findPaths(neighbor, origin, destination, current.id, pathStack, results);
                    }
                }

                pathStack.removeLast();
            }
        }
    }

    /**
     * Returns the path with the fewest nodes, keeping the first one found on a tie, or null when
     * no path was recorded.
     */
    public static MapNode[] findRoute(short from, short to) {
        int count = registry.size();

        for(int i = 0; i < count; ++i) {
            ((MapNode)registry.get(i)).visited = false;
        }

        // If from is unknown, getOrCreate appends a node with no neighbors, which yields no route
        // unless from equals to.
        MapNode start = getOrCreate(from);
        ArrayBackedList results = new ArrayBackedList();
        LinkedObjectList pathStack = new LinkedObjectList();
        findPaths(start, from, to, from, pathStack, results);
        MapNode[] shortest = null;
        int routeCount = results.size();
        if (Logger.instance.isDebugEnabled()) {
            Logger.instance.debug(new StringBuffer("\u627e\u5230\u8def\u5f84\u6570\u91cf:").append(results.size()).toString()).newLine();
        }

        for(int i = 0; i < routeCount; ++i) {
            ObjectList nodes = (ObjectList)results.get(i);
            MapNode[] array = (MapNode[])nodes.toArray(new MapNode[nodes.size()]);
            if (Logger.instance.isDebugEnabled()) {
                StringBuffer path = new StringBuffer();

                for(int j = 0; j < array.length; ++j) {
                    path.append(array[j].id);
                    if (j != array.length - 1) {
                        path.append("->");
                    }
                }

                Logger.instance.debugLine(new StringBuffer("地图可达路径：").append(path).toString());
            }

            if (shortest == null || shortest.length > array.length) {
                shortest = array;
            }
        }

        return shortest;
    }

    public static byte getFlags(int id) {
        MapNode node = find(id);
        // -1 signals an id absent from the registry.
        return node == null ? -1 : node.flags;
    }

    private static MapNode find(int id) {
        int count = registry.size();

        for(int i = 0; i < count; ++i) {
            MapNode node = (MapNode)registry.get(i);
            if (node.id == id) {
                return node;
            }
        }

        return null;
    }

    public static String describe(short id) {
        if (!loaded) {
            load();
        }

        MapNode node = find(id);
        // An unknown id is shown in brackets; for example, 7 becomes "[7]".
        return node != null ? node.name : new StringBuffer("[").append(id).append("]").toString();
    }

    /**
     * Returns the coordinates of the link to the given neighbor, or null when this node has none;
     * the first matching index wins.
     */
    public final Point2 getLink(int neighborId) {
        int count = this.neighbors.size();

        for(int i = 0; i < count; ++i) {
            if (((MapNode)this.neighbors.get(i)).id == neighborId) {
                return (Point2)this.links.get(i);
            }
        }

        return null;
    }

    private static void load() {
        loaded = true;
        // The resource is looked up by the hash code of its string key.
        InputStream input = ResourceManager.getInstance().getResourceStream("mapinfo".hashCode());

        try {
            if (input != null) {
                // Cleared only when a stream is available, so a missing resource leaves the
                // registry as it was.
                registry.clear();
                DataInputStream data = new DataInputStream(input);
                // Layout: a short count, then per map an int id, a UTF name, a short level, a byte
                // category, a byte flags and a byte link count; each link is a short type, an int
                // target id and two shorts x and y.
                short mapCount = data.readShort();

                for(int i = 0; i < mapCount; ++i) {
                    int id = data.readInt();
                    // A node created earlier as a link target is reused here and gets its fields
                    // filled in.
                    MapNode node = getOrCreate(id);
                    String name = StringTranslator.translate(data.readUTF());
                    short level = data.readShort();
                    byte category = data.readByte();
                    byte flags = data.readByte();
                    node.category = category;
                    node.name = name;
                    node.level = level;
                    node.flags = flags;
                    // Read as a signed byte, so a negative value makes the link loop read nothing.
                    byte linkCount = data.readByte();

                    for(int j = 0; j < linkCount; ++j) {
                        short type = data.readShort();
                        int targetId = data.readInt();
                        short x = data.readShort();
                        short y = data.readShort();
                        // Only types 10046 and 10032 add a neighbor, 10067 and 10051 are only
                        // logged, and other types are skipped; all four fields are read in every
                        // case, which keeps the stream aligned for the next link.
                        if (type == 10046) {
                            MapNode neighbor = getOrCreate(targetId);
                            node.addLink(neighbor, x, y);
                        } else if (type == 10067) {
                            if (Logger.instance.isDebugEnabled()) {
                                Logger.instance.debug("添加副本入口").newLine();
                            }
                        } else if (type == 10032) {
                            if (Logger.instance.isDebugEnabled()) {
                                Logger.instance.debug("添加秘境入口").newLine();
                            }

                            MapNode neighbor = getOrCreate(targetId);
                            node.addLink(neighbor, x, y);
                        } else if (type == 10051) {
                            if (Logger.instance.isDebugEnabled()) {
                                Logger.instance.debug("添加家园入口").newLine();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Nodes read before the failure stay in the registry.
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
