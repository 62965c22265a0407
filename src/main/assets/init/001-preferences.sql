-- Seed rows for a new database, one statement per line (DatabaseHelper.initNewDB).
-- The single preferences row: logging off, no STUN server.
INSERT INTO preferences (_id, enable_logging, stun_server) VALUES (1, 0, '');
-- Codec order on mobile data; _id is the engine codec value (AudioCodecInfo.Codec): 1 G711U, 2 G711A.
INSERT INTO codecs_data (_id, position, preferences_id) VALUES (1, 0, 1);
INSERT INTO codecs_data (_id, position, preferences_id) VALUES (2, 1, 1);
-- Codec order on Wi-Fi: 3 G722, 1 G711U, 2 G711A.
INSERT INTO codecs_wifi (_id, position, preferences_id) VALUES (3, 0, 1);
INSERT INTO codecs_wifi (_id, position, preferences_id) VALUES (1, 1, 1);
INSERT INTO codecs_wifi (_id, position, preferences_id) VALUES (2, 2, 1);
