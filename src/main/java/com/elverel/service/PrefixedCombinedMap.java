package com.elverel.service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link Map Map&lt;String, String&gt;} decorator that supplements the content of a base
 * {@link Map Map&lt;String, String&gt;} (system properties, for example) with configuration properties obtained from a
 * {@link Supplier Supplier&lt;Map&lt;String, String&gt;&gt;}. The prefix is prepended to the keys of the supplied
 * properties to isolate them in the resulting map from similarly-named values in the base map.
 * </p>
 * <p>
 * Lookups check the base map first, followed by the values retrieved via the supplier. The map cannot be modified
 * through this view.
 * </p>
 */
public class PrefixedCombinedMap extends AbstractMap<String, String>
{
    /**
     * The logger instance.
     */
    static final Logger LOG = LoggerFactory.getLogger(PrefixedCombinedMap.class);

    /**
     * The base map of properties, checked before the properties obtained via the supplier.
     */
    private final Map<String, Optional<String>> m_baseMap;

    /**
     * Supplier of the prefixed configuration properties. It is invoked on each query of this map.
     */
    private Supplier<Map<String, Optional<String>>> m_supplier;

    /**
     * Prefix to isolate configuration properties in the supplier's {@link Map} from similarly-named
     * properties in the base map.
     */
    private final String m_prefix;

    /**
     * Creates a combined map with a base map and a map of additional properties that may be accessed via the supplier.
     * Queries on {@link #containsKey(Object)} and {@link #get(Object)} will check the base map first, followed by
     * values retrieved via the supplier.
     * 
     * @param baseMap
     *            property map
     * @param prefix
     *            may not be null or empty
     * @param supplier
     *            supplier of the additional properties, whose keys get the prefix
     */
    public PrefixedCombinedMap(Map<String, String> baseMap, String prefix, Supplier<Map<String, String>> supplier)
    {
        // The base map is copied once, here. Changes made to the passed map later are not seen
        // through this view.
        m_baseMap = makeImmutableMapToOptionals(checkNotNull(baseMap, "baseMap may not be null"));
        checkArgument(prefix != null && !prefix.isEmpty(), "prefix may not be null or empty");
        m_prefix = prefix;
        m_supplier = makeSupplierOfMapToOptionals(checkNotNull(supplier, "supplier may not be null"));
    }

    private ImmutableMap<String, Optional<String>> makeImmutableMapToOptionals(Map<String, String> baseMap)
    {
        // The values are wrapped in Optional because Collectors.toMap and ImmutableMap both reject
        // null values. A null value in the base map therefore survives as an empty Optional.
        return ImmutableMap
                .copyOf(baseMap.entrySet().stream().collect(toMap(Entry::getKey, entry -> ofNullable(entry.getValue()))));
    }

    private Supplier<Map<String, Optional<String>>> makeSupplierOfMapToOptionals(Supplier<Map<String, String>> supplier)
    {
        // This runs on every call to the returned supplier. The prefix is applied and the result
        // copied each time, so each query sees the supplier's current content.
        return () -> ImmutableMap.copyOf(supplier.get().entrySet().stream()
                .collect(toMap(entry -> m_prefix + entry.getKey(), entry -> ofNullable(entry.getValue()))));
    }

    @Override
    public Set<Entry<String, String>> entrySet()
    {
        return new EntrySet();
    }

    /**
     * This map is immutable in content, as all changes are made only by base map or base map supplier.
     * <p>
     * {@inheritDoc}
     */

    @Override
    public boolean containsKey(Object key)
    {
        // Supplied keys carry the prefix, so callers must look them up with the prefix included.
        return m_baseMap.containsKey(key) || m_supplier.get().containsKey(key);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public String get(Object key)
    {
        Optional<String> value = m_baseMap.get(key);
        if (value != null && value.isPresent())
        {
            return value.get();
        }
        // An empty Optional in the base map falls through to the supplier. So a base key with a
        // null value does not hide a supplied value, although containsKey already reports true for
        // that key.
        value = m_supplier.get().get(key);
        if (value != null && value.isPresent())
        {
            return value.get();
        }
        return null;
    }

    private class EntrySet extends AbstractSet<Entry<String, String>>
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<Entry<String, String>> iterator()
        {
            return new EntryIterator();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size()
        {
            // Each call invokes the supplier again, so the size can differ from what a later or
            // earlier iteration sees.
            return m_baseMap.size() + m_supplier.get().size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Spliterator<Entry<String, String>> spliterator()
        {
            return new EntrySpliterator();
        }

        @Override
        public boolean removeIf(Predicate<? super Entry<String, String>> filter)
        {
            // Removal is rejected because the entries come from the copied base map and from
            // supplier snapshots.
            throw new UnsupportedOperationException("removeIf not supported");
        }

        @Override
        public Stream<Entry<String, String>> stream()
        {
            return StreamSupport.stream(spliterator(), false);
        }

        @Override
        public Stream<Entry<String, String>> parallelStream()
        {
            // A sequential stream is returned because the spliterator cannot be split anyway.
            return stream();
        }

        @Override
        public void forEach(Consumer<? super Entry<String, String>> action)
        {
            // This takes one supplier snapshot for the whole traversal, like the iterator does.
            m_baseMap.entrySet().forEach(
                    (entry) -> action.accept(new ImmutableEntry<>(entry.getKey(), entry.getValue().orElse(null))));
            m_supplier.get().entrySet().forEach(
                    (entry) -> action.accept(new ImmutableEntry<>(entry.getKey(), entry.getValue().orElse(null))));
        }
    }

    private class EntrySpliterator implements Spliterator<Entry<String, String>>
    {
        private EntryIterator m_it = new EntryIterator();

        @Override
        public boolean tryAdvance(Consumer<? super Entry<String, String>> action)
        {
            if (m_it.hasNext())
            {
                action.accept(m_it.next());
                return true;
            }
            return false;
        }

        @Override
        public void forEachRemaining(Consumer<? super Entry<String, String>> action)
        {
            m_it.forEachRemaining(action);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Spliterator<Entry<String, String>> trySplit()
        {
            // Returning null means this spliterator never splits, so every traversal is
            // sequential.
            return null;
        }

        @Override
        public long getExactSizeIfKnown()
        {
            // This also invokes the supplier again, separately from the snapshot taken by the
            // spliterator's iterator.
            return m_baseMap.size() + m_supplier.get().size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long estimateSize()
        {
            return getExactSizeIfKnown();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int characteristics()
        {
            // SIZED promises that estimateSize is the exact count.
            return IMMUTABLE | SIZED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasCharacteristics(int characteristics)
        {
            return (this.characteristics() & characteristics) == characteristics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Comparator<? super Entry<String, String>> getComparator()
        {
            // The Spliterator contract requires IllegalStateException when the SORTED
            // characteristic is absent.
            throw new IllegalStateException("not sorted");
        }
    }

    private class EntryIterator implements Iterator<Entry<String, String>>
    {
        private Iterator<Entry<String, Optional<String>>> m_baseMapIt = m_baseMap.entrySet().iterator();
        /**
         * The supplier is invoked once per iterator. A single traversal therefore sees one
         * consistent snapshot of the prefixed properties.
         */
        private Map<String, Optional<String>> m_prefixedMap = m_supplier.get();
        private Iterator<Entry<String, Optional<String>>> m_prefixedMapIt = m_prefixedMap.entrySet().iterator();
        private Iterator<Entry<String, Optional<String>>> m_it = m_baseMapIt;
        private boolean m_inProperties = false;

        @Override
        public boolean hasNext()
        {
            checkIterator();
            return m_it.hasNext();
        }

        @Override
        public Entry<String, String> next()
        {
            checkIterator();
            Entry<String, Optional<String>> next = m_it.next();
            // An empty Optional is turned back into a null value. The entry is read-only, so it
            // cannot write through to either map.
            return new ImmutableEntry<>(next.getKey(), next.getValue().orElse(null));
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove not supported");
        }

        @Override
        public void forEachRemaining(Consumer<? super Entry<String, String>> action)
        {
            while (hasNext())
            {
                action.accept(next());
            }
        }

        // Switches from the base map entries to the supplied entries once the base map is exhausted.
        private void checkIterator()
        {
            // The flag makes the switch happen only once. After the supplied entries run out,
            // hasNext stays false instead of returning to the base iterator.
            if (!m_it.hasNext() && !m_inProperties)
            {
                m_it = m_prefixedMapIt;
                m_inProperties = true;
            }
        }
    }

    /**
     * Entries handed out by this map reject setValue, so the map stays unmodifiable through its
     * entry views.
     */
    private static class ImmutableEntry<K, V> extends SimpleEntry<K, V>
    {
        ImmutableEntry(K key, V value)
        {
            super(key, value);
        }

        @Override
        public V setValue(V value)
        {
            throw new UnsupportedOperationException("setValue not supported");
        }
    }

    /**
     * Creates a memoizing supplier of a property map whose result on the first invocation will be remembered and
     * returned for all subsequent invocations.
     * 
     * @param decorated
     *            initializing {@link Supplier} to use to resolve the map
     * @return a memoizing supplier
     */
    public static Supplier<Map<String, String>> memoize(Supplier<Map<String, String>> decorated)
    {
        return new MemoizingSupplier(decorated);
    }

    /**
     * A memoizing supplier of a property map. The first invocation will delegate to the wrapped {@link Supplier} to
     * obtain a {@link Map Map&lt;String, String&gt;} of properties to cache. All subsequent invocations will return the
     * cached result. Not suitable for supplying properties that change over time or are expected to expire.
     */
    public static class MemoizingSupplier implements Supplier<Map<String, String>>
    {
        private Supplier<Map<String, String>> m_decorated;
        private Map<String, String> m_memoized = null;

        /**
         * Constructor.
         * 
         * @param decorated
         *            supplier whose result is cached
         */
        MemoizingSupplier(Supplier<Map<String, String>> decorated)
        {
            m_decorated = checkNotNull(decorated, "decorated may not be null");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, String> get()
        {
            // weak memoization - assuming single-threaded access
            if (m_memoized == null)
            {
                // A null result from the wrapped supplier is not cached, so that supplier is
                // called again on the next invocation.
                m_memoized = m_decorated.get();
            }
            return m_memoized;
        }
    }

    /**
     * Creates a supplier that resolves a property map from a local properties file. The supplier can be decorated with
     * a memoizing implementation.
     * 
     * @param propertiesFile
     *            properties file to load contents from
     * @return the supplier
     */
    public static Supplier<Map<String, String>> loadProperties(File propertiesFile)
    {
        return new FilePropertiesSupplier(propertiesFile);
    }

    /**
     * <p>
     * Supplies a new Map of configuration properties stored in a file. The file is read on every invocation.
     * </p>
     * <p>
     * If the file does not exist, an empty map is returned. An {@link java.io.IOException IOException} while loading
     * the file is logged and suppressed.
     * </p>
     */
    public static class FilePropertiesSupplier implements Supplier<Map<String, String>>
    {
        private File m_propertiesFile;

        /**
         * Constructor
         * 
         * @param propertiesFile
         *            properties file to load contents from
         */
        FilePropertiesSupplier(File propertiesFile)
        {
            m_propertiesFile = checkNotNull(propertiesFile, "propertiesFile may not be null");
        }

        /**
         * <p>
         * Resolves properties from a file.
         * </p>
         * {@inheritDoc}
         */
        @Override
        public Map<String, String> get()
        {
            Properties p = new Properties();
            // A missing file yields an empty map rather than an error.
            if (m_propertiesFile.exists())
            {
                try (InputStream inputStream = new FileInputStream(m_propertiesFile))
                {
                    p.load(inputStream);
                }
                catch (IOException ioe)
                {
                    String msg = "Exception loading properties from " + m_propertiesFile + ": " + ioe.getMessage();
                    // Only the message is logged at info level. The stack trace is logged only at
                    // trace level. Any entries read before the failure stay in the returned map.
                    LOG.info(msg);
                    LOG.trace(msg, ioe);
                }
            }
            // Guava turns the Properties into a String-to-String map.
            return Maps.fromProperties(p);
        }
    }
}
