package com.norvitra.rtcreator.sound.riff;

/**
 * Base for all chunks. It holds the id, the declared data size, the parent link and the offset of
 * the chunk in the stream.
 */
public abstract class AbstractChunk implements Chunk {

    /** Общий размер заголовка чанка (сигнатуры и размера данных) */
    public static final int COMMON_HEADER_SIZE = 8;

    /** Id чанка */
    private FourCC id;

    /** Размер данных в этом чанке / включая FOURCC формы в ParentChunk */
    private long dataSize;

    /** Родительский чанк */
    protected Chunk parent;

    /** Позиция с которой начинается чанк */
    private long pos;

    /**
     * Creates a new instance of AbstractChunk
     */
    public AbstractChunk(FourCC id, long dataSize) {
        this.id = id;
        this.dataSize = dataSize;
        this.parent = null;
    }

    /**
     * Возвращает размер данных в этом чанке / включая FOURCC формы в ParentChunk
     * @return размер данных
     */
    public long getDataSize() {
        return dataSize;
    }

    /**
     * Устанавливает размер данных в этом чанке / включая FOURCC формы в ParentChunk
     * @param dataSize размер данных
     */
    protected void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    /**
     * Возвращает id чанка
     * @return id чанка
     */
    public FourCC getId() {
        return id;
    }

    /**
     * Only DataChunk carries raw bytes, so every other chunk throws here.
     */
    public byte[] getData() {
        throw new UnsupportedOperationException();
    }

    /**
     * Возвращает полный размер чанка (8 (сигнатура+размер) + дополнительно 1 на выравнивание)
     * @return полный размер чанка (8 + дополнительно 1 на выравнивание)
     */
    public long getSize() {
        // Total size on disk is the 8-byte header plus the data padded to an even length. For
        // example, dataSize 5 gives 5 + 1 + 8 = 14.
        return dataSize + (dataSize & 1) + COMMON_HEADER_SIZE;
    }

    /**
     * Возвращает родительский чанк
     * @return родительский чанк
     */
    public Chunk getParent() {
        return parent;
    }

    /**
     * Устанавливает родительский чанк
     * @param parent родительский чанк
     */
    public void setParent(Chunk parent) {
        this.parent = parent;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("[");
        sb.append(id.toString());
        sb.append(",");
        sb.append("]");

        return sb.toString();
    }

    /**
     * Each subclass recomputes dataSize from its content before the chunk is written.
     */
    public abstract void revalidateSize();

    public long getPos() {
        return pos;
    }

    /**
     * The parser sets this to the offset of the chunk header from the start of the stream.
     */
    public void setPos(long pos) {
        this.pos = pos;
    }
}
