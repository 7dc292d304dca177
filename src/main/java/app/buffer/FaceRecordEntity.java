/*
 * A Room table whose rows hold only a long key that Room generates on insert.
 */
package app.buffer;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class FaceRecordEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;
}
