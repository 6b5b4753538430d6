// Stand-in for Minecraft's TicketType: a named kind of chunk ticket with its key ordering and lifespan.
package net.minecraft.server.level;

import java.util.Comparator;

public class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;

    protected TicketType(String name, Comparator<T> comparator, long timeout) {
        this.name = name;
        this.comparator = comparator;
        this.timeout = timeout;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, comparator, lifespan);
    }

    public Comparator<T> m_9466_() {
        return comparator;
    }

    public long m_9467_() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
