/*
 * Stores a solver row's coefficients as a singly linked list threaded through three parallel
 * arrays: variableIds holds each slot's variable id, or -1 once freed, values holds its
 * coefficient, and next holds the index of the following slot, starting from head. New entries are
 * linked after the last entry with a smaller id, so the list keeps ascending id order. Each walk
 * also stops after size steps. Adding an entry increments the variable's usageInRowCount and calls
 * addToRow; removing an entry decrements the count and, when removeFromDefinition is true, calls
 * removeFromRow. When no free slot is found, all three arrays double in length.
 */
package solver;

import java.util.Arrays;

/**
 * Row variables kept as a linked list, sorted by variable id, inside parallel arrays.
 */
public class LinkedVariableRow implements SolverRow.RowVariables {
    /**
     * Number of live entries in the list, which is not the same as the number of used slots.
     */
    int size = 0;
    /**
     * Current length of the three arrays. It starts at 8 and doubles each time they grow.
     */
    private int capacity = 8;
    /**
     * add treats any value between -0.001 and 0.001 as zero. Adding 0.0005 does nothing, and a sum
     * that lands in that range removes the entry.
     */
    private static float EPSILON = 0.001f;
    private final SolverRow row;
    protected final SolverCache cache;
    private SolverVariable lastVariable = null;

    /**
     * Set once the arrays have been filled up to their end; tail then points at the last freed slot.
     */
    private boolean full = false;
    private int[] variableIds = new int[capacity];
    private int[] next = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * -1 means the list is empty. While full is false, tail is the highest slot used so far.
     */
    private int head = -1;
    private int tail = -1;

    LinkedVariableRow(SolverRow row, SolverCache cache) {
        this.row = row;
        this.cache = cache;
    }

    /**
     * Replaces row.variable with its definition. It takes that variable's coefficient c, removes
     * it, then adds c times each term of the given row. Example: this row holds 2·x and x's row
     * holds 3·y and -1·z, so this row gains 6·y and -2·z, merged through add into any y or z
     * already present. Returns c.
     */
    @Override
    public float updateFromRow(SolverRow row, boolean removeFromDefinition) {
        float value = valueOf(row.variable);
        remove(row.variable, removeFromDefinition);
        SolverRow.RowVariables vars = row.variables;
        int currentSize = vars.size();
        for (int i = 0; i < currentSize; i++) {
            SolverVariable var = vars.getVariable(i);
            add(var, vars.valueOf(var) * value, removeFromDefinition);
        }
        return value;
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * Walks index links from head, so each call costs O(index). Returns null when index is not
     * below size.
     */
    @Override
    public SolverVariable getVariable(int index) {
        int counter = 0;
        int i = head;

        while (i != -1 && counter < size) {
            if (counter == index) {
                return cache.indexedVariables[variableIds[i]];
            }
            i = next[i];
            counter ++;
        }
        return null;
    }

    /**
     * Detaches this row from each variable but leaves usageInRowCount as it is. The arrays keep
     * their old contents, and the next insert starts again at slot 0.
     */
    @Override
    public final void clear() {
        int counter = 0;
        int i = head;

        while (i != -1 && counter < size) {
            SolverVariable var = cache.indexedVariables[variableIds[i]];
            if (var != null) var.removeFromRow(row);
            i = next[i];
            counter++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public void invert() {
        int counter = 0;
        int i = head;

        while (i != -1 && counter < size) {
            values[i] *= -1;
            i = next[i];
            counter++;
        }
    }

    /**
     * Walks the list in order and returns 0 for an index outside it.
     */
    @Override
    public float getValueAt(int index) {
        int counter = 0;
        int i = head;

        while (i != -1 && counter < size) {
            if (counter == index) {
                return values[i];
            }
            i = next[i];
            counter ++;
        }
        return 0;
    }

    @Override
    public boolean containsVariable(SolverVariable v) {
        int i = head;
        if (i == -1) {
            return false;
        }
        int counter = 0;
        while (i != -1 && counter < size) {
            if (variableIds[i] == v.id) {
                return true;
            }
            i = next[i];
            counter ++;
        }
        return false;
    }

    /**
     * A variable that is not in the row has coefficient 0.
     */
    @Override
    public final float valueOf(SolverVariable v) {
        int i = head;
        int counter = 0;
        while (i != -1 && counter < size) {
            if (variableIds[i] == v.id) {
                return values[i];
            }
            i = next[i];
            counter ++;
        }
        return 0;
    }

    /**
     * Overwrites the coefficient instead of adding to it. A value of exactly 0 removes the entry
     * with removeFromDefinition set to true; no EPSILON test applies here.
     */
    @Override
    public final void put(SolverVariable v, float value) {
        if (value == 0) {
            remove(v, true);
            return;
        }

        // An empty list always starts again at slot 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            next[head] = -1;
            v.usageInRowCount++;
            v.addToRow(row);
            size++;
            if (!full) {
                tail++;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
            return;
        }

        boolean add = true;
        int counter = 0;
        int i = head;
        int previous = -1;

        while (i != -1 && counter < size) {
            // An existing entry only gets its value replaced, so its count and row link stay
            // unchanged.
            if (variableIds[i] == v.id) {
                add = false;
                values[i] = value;
                break;
            }
            if (variableIds[i] < v.id) {
                previous = i;
            }
            i = next[i];
            counter++;
        }

        if (add) {
            // Picks a slot. When not full, the slot is tail + 1. When full, it is tail if that
            // slot is free (-1), otherwise the array length, meaning no slot. Example: with 8
            // slots full and the entry in slot 3 removed, tail is 3 and the new entry goes into
            // slot 3.
            int i2 = (full) ? (variableIds[tail] != -1 ? variableIds.length : tail) : tail + 1;
            // If there is still room, free slots are searched from the start of the array.
            if (i2 >= variableIds.length && size < variableIds.length) {
                for (int z = 0; z < variableIds.length; z++) {
                    if (variableIds[z] == -1) {
                        i2 = z;
                        break;
                    }
                }
            }
            // Growing from 8 slots gives 16, the new entry takes slot 8 and tail becomes 8 after
            // the increment below.
            if (i2 >= variableIds.length) {
                i2 = variableIds.length;
                capacity *= 2;
                full = false;
                tail = i2 - 1;
                values = Arrays.copyOf(values, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                next = Arrays.copyOf(next, capacity);
            }
            variableIds[i2] = v.id;
            values[i2] = value;
            // Links the entry after its predecessor by id, or makes it the new head when no
            // smaller id exists.
            if (previous != -1) {
                next[i2] = next[previous];
                next[previous] = i2;
            } else {
                next[i2] = head;
                head = i2;
            }
            v.usageInRowCount++;
            v.addToRow(row);
            size++;

            if (!full) {
                tail++;
            }
            if (size >= variableIds.length) {
                full = true;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    /**
     * Returns the removed coefficient, or 0 when v is absent. The slot is set to -1 so put and add
     * can reuse it. While full, tail is pointed at it.
     */
    @Override
    public final float remove(SolverVariable v, boolean removeFromDefinition) {
        if (lastVariable == v) {
            lastVariable = null;
        }
        int i = head;
        if (i == -1) {
            return 0;
        }
        boolean removed = false;
        int previous = i;
        int counter = 0;
        while (i != -1 && counter < size) {
            if (variableIds[i] == v.id) {
                removed = true;
                break;
            }
            previous = i;
            i = next[i];
            counter ++;
        }
        if (removed) {
            // Unlinking the head only moves head; any other entry is skipped over through its
            // predecessor's next.
            if (i == head) {
                head = next[i];
            } else {
                next[previous] = next[i];
            }
            if (removeFromDefinition) {
                v.removeFromRow(row);
            }
            v.usageInRowCount--;
            size--;
            variableIds[i] = -1;
            if (full) {
                tail = i;
            }
            return values[i];
        }
        return 0;
    }

    /**
     * Adds value to any existing coefficient and inserts a new entry when v is absent. Values
     * within EPSILON of zero are ignored.
     */
    @Override
    public void add(SolverVariable v, float value, boolean removeFromDefinition) {
        if (value > -EPSILON && value < EPSILON) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            next[head] = -1;
            v.usageInRowCount++;
            v.addToRow(row);
            size++;
            if (!full) {
                tail++;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
            return;
        }
        boolean done = false;
        int i = head;
        int counter = 0;
        int previous = -1;
        while (i != -1 && counter < size) {
            if (variableIds[i] == v.id) {
                values[i] += value;
                // Example: 0.5 + (-0.4995) leaves 0.0005, which is snapped to 0, so the entry is
                // unlinked.
                if (values[i] > -EPSILON && values[i] < EPSILON) {
                    values[i] = 0;
                }
                if (values[i] == 0) {
                    if (i == head) {
                        head = next[i];
                    } else {
                        next[previous] = next[i];
                    }
                    if (removeFromDefinition) {
                        v.removeFromRow(row);
                    }
                    if (full) {
                        tail = i;
                    }
                    v.usageInRowCount--;
                    size--;
                }
                done = true;
                break;
            }
            if (variableIds[i] < v.id) {
                previous = i;
            }
            i = next[i];
            counter ++;
        }
        if (!done) {
            // Finds a slot and grows the arrays in the same way as put.
            int i2 = (full) ? (variableIds[tail] != -1 ? variableIds.length : tail) : tail + 1;
            if (i2 >= variableIds.length && size < variableIds.length) {
                for (int z = 0; z < variableIds.length; z++) {
                    if (variableIds[z] == -1) {
                        i2 = z;
                        break;
                    }
                }
            }
            if (i2 >= variableIds.length) {
                i2 = variableIds.length;
                capacity *= 2;
                full = false;
                tail = i2 - 1;
                values = Arrays.copyOf(values, capacity);
                variableIds = Arrays.copyOf(variableIds, capacity);
                next = Arrays.copyOf(next, capacity);
            }
            variableIds[i2] = v.id;
            values[i2] = value;
            if (previous != -1) {
                next[i2] = next[previous];
                next[previous] = i2;
            } else {
                next[i2] = head;
                head = i2;
            }
            v.usageInRowCount++;
            v.addToRow(row);
            size++;
            if (!full) {
                tail++;
            }
            if (tail >= variableIds.length) {
                full = true;
                tail = variableIds.length - 1;
            }
        }
    }

    /**
     * Divides every coefficient in place, for example turning 4·x into 2·x when value is 2.
     */
    @Override
    public void divideAll(float value) {
        int counter = 0;
        int i = head;
        while (i != -1 && counter < size) {
            values[i] /= value;
            i = next[i];
            counter++;
        }
    }

    /**
     * Lists the entries in link order, each as " -> value : variable".
     */
    @Override
    public String toString() {
        String result = "";

        int counter = 0;
        int i = head;

        while (i != -1 && counter < size) {
            result += " -> ";
            result += values[i] + " : ";
            result += cache.indexedVariables[variableIds[i]];
            i = next[i];
            counter ++;
        }
        return result;
    }
}
