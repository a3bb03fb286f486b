/*
 * Rebuilds the chunk tree from Parser's flat chunk stream. root points to the parent currently
 * being filled and level counts the open parents. Each chunk is attached to the current parent,
 * and the handler climbs back up once a parent's children fill its declared size.
 */
package com.norvitra.rtcreator.sound.riff;

public class SimpleHandler implements Handler {

    private ParentChunk root = null;
    private int level = 0;

    public SimpleHandler() {
    }

    public Chunk getRootChunk() {
        return root;
    }

    public void chunk(Chunk chunk) {
        if (chunk instanceof ParentChunk) {
            // Родительский чанк
            ParentChunk parent = (ParentChunk)chunk;

            if (level == 0 && root == null) {
                root = parent;
            }
            else {
                root.addSubChunk(parent);
                root = parent;
            }

            level++;
        }
        else {
            root.addSubChunk(chunk);
        }

        // проверяем необходимость в переходе на уровень выше
        // то есть проверяем есть ли еще данные в текущем фрагменте root
        boolean move = true;

        while (move) {
            long sum = 0;

            for (int i = 0; i < root.getSubChunksCount(); i++) {
                sum += root.getSubChunk(i).getSize();
            }

            // Subtract 4 for the type dword; e.g. a LIST with dataSize 16 closes after one 3-byte
            // child, whose size with padding and header is 12.
            if (root.getDataSize() - 4 == sum) {
                // вся секция закончена
                level--;

                if (level > 0) {
                    root = (ParentChunk)root.getParent();
                }
                else {
                    move = false;
                }
            }
            else {
                move = false;
            }
        }
    }

    public void exception(Exception e) {
        e.printStackTrace();
    }
}
