/*
 * Implements the preset database on top of AppDatabase by describing three tables: presets, bands
 * and associations. The helper built in h() creates the tables and can drop them. Each call to g()
 * turns on foreign keys, and j() checks every column, foreign key and index of an existing
 * database against the expected schema. getPresetDao hands out a single lazily created PresetDao.
 * Bands and associations reference presets.id with ON DELETE CASCADE, so removing a preset removes
 * its child rows once foreign keys are enabled.
 */
package com.dalviren.bassbooster.database;

import app.preset.repository.PresetDao;
import app.preset.repository.PresetDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import k1.y_2;

import o1.p_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile, so a DAO published by one thread under the lock is seen fully built by threads that
  // read it outside the lock.
  private volatile PresetDao _presetDao;

  @Override
  protected y_2 h() {
    // The same hash string is passed here and written into room_master_table by a(), and the two
    // are kept identical.
    final y_2 _openHelperDelegate = new y_2(4, "f1907367b4ee463db92f1d440e3074c4", "965e84883bbf6ee69491945f2bbbe1b1") {
      @Override
      public void a(final r1.b_2 db) {
        // Each column declared here has a matching expected entry in j() with the same type and
        // nullability. For example, eqMaster REAL NOT NULL pairs with "REAL" and true there.
        r1.a_2.a(db, "CREATE TABLE IF NOT EXISTS `presets` (`name` TEXT NOT NULL, `autoDetectName` TEXT, `eqEnabled` INTEGER NOT NULL, `eqMaster` REAL NOT NULL, `bbEnabled` INTEGER NOT NULL, `bbStrength` INTEGER NOT NULL, `vzEnabled` INTEGER NOT NULL, `vzStrength` INTEGER NOT NULL, `rvEnabled` INTEGER NOT NULL, `rvStrength` INTEGER NOT NULL, `volume` REAL NOT NULL, `controlEQ` INTEGER NOT NULL, `controlBB` INTEGER NOT NULL, `controlRV` INTEGER NOT NULL, `controlVZ` INTEGER NOT NULL, `controlVolume` INTEGER NOT NULL, `builtIn` INTEGER NOT NULL, `position` INTEGER NOT NULL, `legacyId` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // presetId references presets.id with ON DELETE CASCADE, so deleting a preset row also
        // deletes its bands when foreign keys are on. The index on presetId created next matches
        // the index j() expects.
        r1.a_2.a(db, "CREATE TABLE IF NOT EXISTS `bands` (`bandId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presetId` INTEGER NOT NULL, `enabled` INTEGER NOT NULL, `cutoffFrequency` REAL NOT NULL, `gain` REAL NOT NULL, FOREIGN KEY(`presetId`) REFERENCES `presets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        r1.a_2.a(db, "CREATE INDEX IF NOT EXISTS `index_bands_presetId` ON `bands` (`presetId`)");
        r1.a_2.a(db, "CREATE TABLE IF NOT EXISTS `associations` (`associationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `presetId` INTEGER NOT NULL, `title` TEXT, `artist` TEXT, `album` TEXT, `genre` TEXT, FOREIGN KEY(`presetId`) REFERENCES `presets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        r1.a_2.a(db, "CREATE INDEX IF NOT EXISTS `index_associations_presetId` ON `associations` (`presetId`)");
        r1.a_2.a(db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id 42 keeps room_master_table at one row, so running
        // this again still leaves a single hash entry.
        r1.a_2.a(db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1907367b4ee463db92f1d440e3074c4')");
      }

      @Override
      public void b(final r1.b_2 db) {
        // Drops all three tables, and IF EXISTS makes each drop harmless when the table is already
        // gone.
        r1.a_2.a(db, "DROP TABLE IF EXISTS `presets`");
        r1.a_2.a(db, "DROP TABLE IF EXISTS `bands`");
        r1.a_2.a(db, "DROP TABLE IF EXISTS `associations`");
      }

      @Override
      public void f(final r1.b_2 db) {
      }

      @Override
      public void g(final r1.b_2 db) {
        r1.a_2.a(db, "PRAGMA foreign_keys = ON");
        AppDatabase_Impl.this.B(db);
      }

      @Override
      public void h(final r1.b_2 db) {
      }

      @Override
      public void i(final r1.b_2 db) {
        o1.a_2.a(db);
      }

      @Override
      public y_2.a_2 j(final r1.b_2 db) {
        // Holds the 20 expected columns for presets, matching the CREATE statement. The fourth
        // argument is 1 only for id, the primary key column, and 0 for every other column.
        final HashMap<String, p_2.a_2> _columnsPresets = new HashMap<String, p_2.a_2>(20);
        _columnsPresets.put("name", new p_2.a_2("name", "TEXT", true, 0, null, 1));
        _columnsPresets.put("autoDetectName", new p_2.a_2("autoDetectName", "TEXT", false, 0, null, 1));
        _columnsPresets.put("eqEnabled", new p_2.a_2("eqEnabled", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("eqMaster", new p_2.a_2("eqMaster", "REAL", true, 0, null, 1));
        _columnsPresets.put("bbEnabled", new p_2.a_2("bbEnabled", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("bbStrength", new p_2.a_2("bbStrength", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("vzEnabled", new p_2.a_2("vzEnabled", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("vzStrength", new p_2.a_2("vzStrength", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("rvEnabled", new p_2.a_2("rvEnabled", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("rvStrength", new p_2.a_2("rvStrength", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("volume", new p_2.a_2("volume", "REAL", true, 0, null, 1));
        _columnsPresets.put("controlEQ", new p_2.a_2("controlEQ", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("controlBB", new p_2.a_2("controlBB", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("controlRV", new p_2.a_2("controlRV", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("controlVZ", new p_2.a_2("controlVZ", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("controlVolume", new p_2.a_2("controlVolume", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("builtIn", new p_2.a_2("builtIn", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("position", new p_2.a_2("position", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("legacyId", new p_2.a_2("legacyId", "INTEGER", true, 0, null, 1));
        _columnsPresets.put("id", new p_2.a_2("id", "INTEGER", true, 1, null, 1));
        // The presets table declares no foreign keys or indices, so both expected sets are empty.
        final HashSet<p_2.c_2> _foreignKeysPresets = new HashSet<p_2.c_2>(0);
        final HashSet<p_2.d_2> _indicesPresets = new HashSet<p_2.d_2>(0);
        final p_2 _infoPresets = new p_2("presets", _columnsPresets, _foreignKeysPresets, _indicesPresets);
        final p_2 _existingPresets = p_2.a(db, "presets");
        // Validation stops at the first table that differs and returns false with a message. The
        // message holds the entity class name and both the expected and found descriptions, and
        // later tables are not checked.
        if (!_infoPresets.equals(_existingPresets)) {
          return new y_2.a_2(false, "presets(com.dalviren.bassbooster.presets.Preset).\n"
                  + " Expected:\n" + _infoPresets + "\n"
                  + " Found:\n" + _existingPresets);
        }
        final HashMap<String, p_2.a_2> _columnsBands = new HashMap<String, p_2.a_2>(5);
        _columnsBands.put("bandId", new p_2.a_2("bandId", "INTEGER", true, 1, null, 1));
        _columnsBands.put("presetId", new p_2.a_2("presetId", "INTEGER", true, 0, null, 1));
        _columnsBands.put("enabled", new p_2.a_2("enabled", "INTEGER", true, 0, null, 1));
        _columnsBands.put("cutoffFrequency", new p_2.a_2("cutoffFrequency", "REAL", true, 0, null, 1));
        _columnsBands.put("gain", new p_2.a_2("gain", "REAL", true, 0, null, 1));
        final HashSet<p_2.c_2> _foreignKeysBands = new HashSet<p_2.c_2>(1);
        // The arguments follow the SQL: target table presets, on-delete CASCADE and on-update NO
        // ACTION, then the local column presetId and the referenced column id.
        _foreignKeysBands.add(new p_2.c_2("presets", "CASCADE", "NO ACTION", Arrays.asList("presetId"), Arrays.asList("id")));
        final HashSet<p_2.d_2> _indicesBands = new HashSet<p_2.d_2>(1);
        // A non-unique ascending index on presetId, mirroring index_bands_presetId created in a().
        _indicesBands.add(new p_2.d_2("index_bands_presetId", false, Arrays.asList("presetId"), Arrays.asList("ASC")));
        final p_2 _infoBands = new p_2("bands", _columnsBands, _foreignKeysBands, _indicesBands);
        final p_2 _existingBands = p_2.a(db, "bands");
        if (!_infoBands.equals(_existingBands)) {
          return new y_2.a_2(false, "bands(com.dalviren.bassbooster.presets.EQBand).\n"
                  + " Expected:\n" + _infoBands + "\n"
                  + " Found:\n" + _existingBands);
        }
        final HashMap<String, p_2.a_2> _columnsAssociations = new HashMap<String, p_2.a_2>(6);
        _columnsAssociations.put("associationId", new p_2.a_2("associationId", "INTEGER", true, 1, null, 1));
        _columnsAssociations.put("presetId", new p_2.a_2("presetId", "INTEGER", true, 0, null, 1));
        // title, artist, album and genre take false because their CREATE statement has no NOT
        // NULL.
        _columnsAssociations.put("title", new p_2.a_2("title", "TEXT", false, 0, null, 1));
        _columnsAssociations.put("artist", new p_2.a_2("artist", "TEXT", false, 0, null, 1));
        _columnsAssociations.put("album", new p_2.a_2("album", "TEXT", false, 0, null, 1));
        _columnsAssociations.put("genre", new p_2.a_2("genre", "TEXT", false, 0, null, 1));
        final HashSet<p_2.c_2> _foreignKeysAssociations = new HashSet<p_2.c_2>(1);
        _foreignKeysAssociations.add(new p_2.c_2("presets", "CASCADE", "NO ACTION", Arrays.asList("presetId"), Arrays.asList("id")));
        final HashSet<p_2.d_2> _indicesAssociations = new HashSet<p_2.d_2>(1);
        _indicesAssociations.add(new p_2.d_2("index_associations_presetId", false, Arrays.asList("presetId"), Arrays.asList("ASC")));
        final p_2 _infoAssociations = new p_2("associations", _columnsAssociations, _foreignKeysAssociations, _indicesAssociations);
        final p_2 _existingAssociations = p_2.a(db, "associations");
        if (!_infoAssociations.equals(_existingAssociations)) {
          return new y_2.a_2(false, "associations(com.dalviren.bassbooster.presets.PresetAssociation).\n"
                  + " Expected:\n" + _infoAssociations + "\n"
                  + " Found:\n" + _existingAssociations);
        }
        // Reached only when all three tables match.
        return new y_2.a_2(true, null);
      }
    };
    return _openHelperDelegate;
  }

  @Override
  protected androidx.room.c_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the three table names, and both maps are empty because the schema declares no shadow
    // tables or views.
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "presets","bands","associations");
  }

  @Override
  public List j(final Map autoMigrationSpecs) {
    // Returns a new empty list on each call and ignores autoMigrationSpecs.
    return new ArrayList();
  }

  @Override
  public Set q() {
    // Returns a new empty set on each call.
    return new HashSet();
  }

  @Override
  protected Map t() {
    final Map _typeConvertersMap = new HashMap();
    // Stores the converters PresetDaoImpl requires under the PresetDao interface as the key.
    _typeConvertersMap.put(PresetDao.class, PresetDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public PresetDao getPresetDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. The recheck
    // inside the lock stops two threads that both saw null from creating two instances.
    if (_presetDao != null) {
      return _presetDao;
    } else {
      synchronized(this) {
        if(_presetDao == null) {
          _presetDao = new PresetDaoImpl(this);
        }
        return _presetDao;
      }
    }
  }
}
