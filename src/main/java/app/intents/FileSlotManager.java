package app.intents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Hands out numbered file slots, one per file a form keeps on the device until it is submitted
 * (a captured or picked receipt or document). A slot stays reserved until it is released. The
 * manager is saved with the activity's state, so a camera or picker result finds its slot again.
 */
public class FileSlotManager implements Serializable {

    /** Part of the names of this manager's slot files, so the slots of two screens never share a file. */
    private final String id;
    private final List<FileSlot> fileSlotsInUse = new ArrayList<>();

    private FileSlotManager(String id) {
        this.id = id;
    }

    public static FileSlotManager create() {
        return new FileSlotManager(UUID.randomUUID().toString().substring(0, 8));
    }

    public String getId() {
        return id;
    }

    /** Reserves and returns the lowest numbered slot not in use; a released number is used again. */
    public FileSlot nextAvailableSlot() {
        int number = 1;
        while (fileSlotsInUse.contains(new FileSlot(number))) {
            number++;
        }
        FileSlot fileSlot = new FileSlot(number);
        fileSlotsInUse.add(fileSlot);
        return fileSlot;
    }

    public void unreserveSlot(FileSlot fileSlot) {
        fileSlotsInUse.remove(fileSlot);
    }

    /** Releases each slot of the list; a null list releases nothing. */
    public void unreserve(List<FileSlot> fileSlots) {
        if (fileSlots != null) {
            fileSlotsInUse.removeAll(fileSlots);
        }
    }

    /** The reserved slots in the order they were reserved. */
    public List<FileSlot> getFileSlotsInUse() {
        return new ArrayList<>(fileSlotsInUse);
    }

    /**
     * One slot, known by its number. Equal numbers are the same slot, so a slot read back from
     * saved state or from a list item still finds its file and its recorded name.
     */
    public static class FileSlot implements Serializable {
        private final int number;

        FileSlot(int number) {
            this.number = number;
        }

        /** The name of the slot's file in its manager's folder. */
        public String getFileName() {
            return "image" + number + ".jpg";
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof FileSlot && ((FileSlot) other).number == number;
        }

        @Override
        public int hashCode() {
            return number;
        }
    }
}
