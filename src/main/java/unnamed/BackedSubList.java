package unnamed;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A view over a window of the root list's shared array. Every structural change goes up the parent
 * chain to the root, and each level on the way back adjusts its own size and modCount.
 */
public final class BackedSubList extends BaseMutableList implements RandomAccess, Serializable {
    // Shares the root's backing array; refreshed after insertions, which may reallocate it
    public Object[] elements;
    public final int offset;
    public int size;
    public final BackedSubList parent;
    public final RootList root;

    /**
     * offset is an absolute position in the backing array, not relative to the parent. modCount
     * starts from the root's, so a new view passes checkForComodification.
     */
    public BackedSubList(Object[] backing, int offset, int size, BackedSubList parent, RootList root) {
        super(0);
        this.elements = backing;
        this.offset = offset;
        this.size = size;
        this.parent = parent;
        this.root = root;
        this.modCount = RootList.getModCount(root);
    }

    // Lets the iterator read the protected modCount
    public static final int getModCount(BackedSubList list) {
        return list.modCount;
    }

    /**
     * index is already absolute, so it is passed up the chain unchanged.
     */
    public final Object removeInternal(int index) {
        modCount++;
        Object element;
        if (parent != null) {
            element = parent.removeInternal(index);
        } else {
            RootList empty = RootList.EMPTY;
            element = root.removeAtInternal(index);
        }
        // Each view in the chain shrinks by one as the call returns through it.
        size--;
        return element;
    }

    public final void removeSpan(int offset, int count) {
        // Removing nothing leaves this view's count unchanged.
        if (count > 0) modCount++;
        if (parent != null) {
            parent.removeSpan(offset, count);
        } else {
            RootList empty = RootList.EMPTY;
            root.removeRangeInternal(offset, count);
        }
        size -= count;
    }

    public final void checkMutable() {
        if (root.isReadOnly) ErrorHelpers.throwReadOnly();
    }

    /**
     * The view works only while its count equals the root's. Any change to the root's count that
     * this view did not follow makes every later check throw.
     */
    public final void checkForComodification() {
        if (RootList.getModCount(root) != this.modCount) ComodificationErrors.throwConcurrentModification();
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        IndexChecks.checkRangeIndexes(fromIndex, toIndex, this.size);
        // Indexes are relative to this view. For example, a view at offset 3 with subList(1, 4)
        // gives offset 4 and size 3.
        return new BackedSubList(elements, offset + fromIndex, toIndex - fromIndex, this, root);
    }

    public final void insertAt(int index, Object ref) {
        modCount++;
        if (parent != null) {
            parent.insertAt(index, ref);
        } else {
            RootList empty = RootList.EMPTY;
            root.addAtInternal(index, ref);
        }
        // An insertion at the root may reallocate its array, so the reference is read again.
        elements = root.backing;
        size++;
    }

    @Override
    public Object[] toArray() {
        this.checkForComodification();
        return ArrayHelpers.copyOfRange(elements, offset, offset + size);
    }

    @Override
    public Object[] toArray(Object[] array) {
        this.checkForComodification();
        int length = array.length;
        int size = this.size;
        Object[] backing = elements;
        int offset = this.offset;
        if (length < size) {
            return Arrays.copyOfRange(backing, offset, size + offset, array.getClass());
        }
        ArrayHelpers.copyInto(backing, 0, array, offset, size + offset);
        int currentSize = this.size;
        if (currentSize < array.length) {
            array[currentSize] = null;
        }
        return array;
    }

    @Override
    public String toString() {
        this.checkForComodification();
        return ListStrings.subarrayToString(elements, offset, size, this);
    }

    @Override
    public Object removeAt(int index) {
        this.checkMutable();
        this.checkForComodification();
        IndexChecks.checkElementIndex(index, this.size);
        // Turns the view index into an absolute one before delegating.
        return removeInternal(offset + index);
    }

    @Override
    public Object set(int index, Object element) {
        this.checkMutable();
        this.checkForComodification();
        IndexChecks.checkElementIndex(index, this.size);
        // This is not a structural change, so no modCount moves. The write goes straight into the
        // shared array, so every view over that slot sees it.
        Object[] array = elements;
        int index2 = offset + index;
        Object old = array[index2];
        array[index2] = element;
        return old;
    }

    @Override
    public ListIterator listIterator(int index) {
        this.checkForComodification();
        IndexChecks.checkPositionIndex(index, this.size);
        return new SubListIterator(this, index);
    }

    @Override
    public Iterator iterator() {
        return listIterator(0);
    }

    public final int batchRemove(int offset, int count, Collection elements, boolean retain) {
        int removed;
        if (parent != null) {
            removed = parent.batchRemove(offset, count, elements, retain);
        } else {
            RootList empty = RootList.EMPTY;
            removed = root.retainOrRemoveAllInternal(offset, count, elements, retain);
        }
        // The count moves only when something was actually removed.
        if (removed > 0) modCount++;
        size -= removed;
        return removed;
    }

    @Override
    public boolean retainAll(Collection elements) {
        this.checkMutable();
        this.checkForComodification();
        return batchRemove(offset, size, elements, true) > 0;
    }

    @Override
    public boolean removeAll(Collection elements) {
        this.checkMutable();
        this.checkForComodification();
        return batchRemove(offset, size, elements, false) > 0;
    }

    @Override
    public boolean add(Object element) {
        this.checkMutable();
        this.checkForComodification();
        // offset + size is just past this view's last element, so the new element goes before
        // anything that follows the view in the root.
        insertAt(offset + size, element);
        return true;
    }

    @Override
    public void clear() {
        this.checkMutable();
        this.checkForComodification();
        removeSpan(offset, size);
    }

    @Override
    public ListIterator listIterator() {
        return listIterator(0);
    }

    @Override
    public int indexOf(Object element) {
        this.checkForComodification();
        for (int index = 0; index < size; ++index) {
            if (ObjectsEqual.areEqual(elements[offset + index], element)) {
                // Returns the index within this view, not within the backing array.
                return index;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        this.checkForComodification();
        return size == 0;
    }

    @Override
    public int lastIndexOf(Object element) {
        this.checkForComodification();
        for (int index = size - 1; index >= 0; --index) {
            if (ObjectsEqual.areEqual(elements[offset + index], element)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public Object get(int i) {
        this.checkForComodification();
        IndexChecks.checkElementIndex(i, size);
        return elements[offset + i];
    }
    @Override
    public boolean equals(Object other) {
        this.checkForComodification();
        if (other != this) {
            if (other instanceof List) {
                List anotherList = (List) other;
                Object[] backing = elements;
                int size = this.size;
                if (size != anotherList.size()) {
                    return false;
                }
                int i = 0;
                while (i < size) {
                    if (!ObjectsEqual.areEqual(backing[offset + i], anotherList.get(i))) {
                        return false;
                    }
                    ++i;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        this.checkForComodification();
        Object[] backing = elements;
        int size = this.size;
        int hash = 1;
        for (int index = 0; index < size; ++index) {
            Object element = backing[offset + index];
            // This is the List hash formula, so the result matches any equal List. For [1, 2]:
            // (1*31+1)*31+2 = 994.
            hash = hash * 31 + (element != null ? element.hashCode() : 0);
        }
        return hash;
    }

    @Override
    public int getSize() {
        this.checkForComodification();
        return size;
    }

    @Override
    public void add(int index, Object element) {
        this.checkMutable();
        this.checkForComodification();
        IndexChecks.checkPositionIndex(index, this.size);
        insertAt(offset + index, element);
    }

    @Override
    public boolean addAll(int index, Collection elements) {
        this.checkMutable();
        this.checkForComodification();
        IndexChecks.checkPositionIndex(index, this.size);
        // The size is read once, so the count passed down and the return value agree.
        int n = elements.size();
        insertAllAt(offset + index, elements, n);
        return n > 0;
    }

    @Override
    public boolean addAll(Collection collection) {
        this.checkMutable();
        this.checkForComodification();
        int n = collection.size();
        insertAllAt(offset + size, collection, n);
        return n > 0;
    }

    @Override
    public boolean remove(Object element) {
        this.checkMutable();
        this.checkForComodification();
        // indexOf returns an index within the view, which is what removeAt expects.
        int n = indexOf(element);
        if (n >= 0) {
            removeAt(n);
        }
        return n >= 0;
    }

    /**
     * size is the number of elements being inserted, not this view's size.
     */
    public final void insertAllAt(int index, Collection collection, int size) {
        modCount++;
        if (parent != null) {
            parent.insertAllAt(index, collection, size);
        } else {
            RootList empty = RootList.EMPTY;
            root.addAllInternal(index, collection, size);
        }
        elements = root.backing;
        this.size += size;
    }
}
