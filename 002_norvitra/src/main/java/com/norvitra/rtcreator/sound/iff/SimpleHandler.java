/*
 * Rebuilds the chunk tree from Parser's flat sequence of callbacks by tracking the current open
 * parent and its depth. Each parent chunk is attached to the current one and becomes the new
 * current parent; each data chunk is attached to the current parent. After every chunk, parents
 * whose children fill their declared size are closed, stepping upward until one is still
 * incomplete or the top is reached, where root is left at the top chunk.
 */
package com.norvitra.rtcreator.sound.iff;

public class SimpleHandler implements Handler {

    /**
     * Depth of open parents; dropping back to 0 marks the top chunk complete.
     */
    private int level = 0;

    /**
     * Current parent chunk; once parsing is complete, the root chunk.
     */
    private ParentChunk root = null;

    public Chunk getRootChunk() {
        return root;
    }

    public void chunk(Chunk ch) {
        if (ch instanceof ParentChunk) {
            ParentChunk pch = (ParentChunk) ch;
            if (level == 0 && root == null) {
                root = pch;
            } else {
                root.addSubChunk(pch);
                root = pch;
            }
            level++;
        } else {
            // root is already set here because Parser requires the first chunk to be FORM.
            root.addSubChunk(ch);
        }
        // step up from parents whose sub-chunks are complete
        boolean verify = true;
        while (verify) {
            long sizeOfSubChunks = 0;
            for (int i = 0; i < root.getSubChunksCount(); i++) {
                Chunk c = root.getSubChunk(i);
                sizeOfSubChunks += c.getSize();
            }
            // The 4 subtracted is the type dword; e.g. a FORM with data size 18 and one 5-byte
            // child (getSize 14) is complete, since 18 - 4 = 14.
            if (root.getDataSize() - 4 == sizeOfSubChunks) {
                level--;
                if (level > 0) {
                    root = (ParentChunk) root.getParent();
                } else {
                    verify = false;
                }
            } else {
                verify = false;
            }
        }
    }

    public void exception(Exception e) {
        e.printStackTrace();
    }
}
