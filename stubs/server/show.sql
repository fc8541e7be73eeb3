-- Sample show for the event server stand-in (stands in for the show database the event server
-- publishes as db.sqlite3.gz). The build runs: sqlite3 db.sqlite3 < show.sql
-- Times are Unix seconds; the show runs 2027-03-10..11 in America/New_York. serverIds are
-- rowid + 1000, as a real show's differ from the rowids.
BEGIN;

CREATE TABLE shows (currentRevision INTEGER, timeZone TEXT);
INSERT INTO shows VALUES (3, 'America/New_York');

CREATE TABLE strings (name TEXT, showAbbreviation TEXT, language TEXT, value TEXT);
CREATE TABLE screens (name TEXT, json TEXT);

CREATE TABLE sessions (rowid INTEGER PRIMARY KEY, serverId TEXT, title TEXT, description TEXT, locationDescription TEXT, type TEXT, typeId INTEGER, exhibitorId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT);
INSERT INTO sessions VALUES
 (1, '1001', 'Opening Keynote: Ports of the Future', 'How automation, energy transition and climate adaptation reshape the world''s ports.
Join the keynote to open Ports 2027.', 'Grand Ballroom', NULL, 0, NULL, 'http://static.vendor.example/asceports13/images/sponsor_keynote.png', 'http://www.eventapp.example/asceports13/sponsors/harborcrane.html'),
 (2, '1002', 'Dredging Workshop', 'Hands-on planning of a capital dredging campaign.', 'Room A', NULL, 2, '1001', NULL, NULL),
 (3, '1003', 'Harbour Reception', 'Drinks and music on the terrace.', 'Harbour Terrace', 'Entertainment', -1, NULL, NULL, NULL),
 (4, '1004', 'Coastal Resilience Panel', 'Designing breakwaters and quays for rising seas.', 'Grand Ballroom', NULL, 0, NULL, NULL, NULL),
 (5, '1005', 'Poster Session', NULL, 'Room A', NULL, 0, NULL, NULL, NULL),
 (6, '1006', 'Poster Talk: Sediment Transport', 'A five-minute talk at poster P1.', 'Room A', NULL, 0, NULL, NULL, NULL);

CREATE TABLE schedules (rowid INTEGER PRIMARY KEY, serverId TEXT, sessionId INTEGER, date INTEGER, duration INTEGER, locationDescription TEXT, locationBoothId TEXT, parentServerId TEXT, exhibitorServerId TEXT, sponsorImageUrl TEXT, sponsorLinkURL TEXT, allowAddToSchedule INTEGER, prepopulate INTEGER);
INSERT INTO schedules VALUES
 (1, '1001', 1, 1804687200, 60, 'Grand Ballroom', NULL, NULL, NULL, NULL, NULL, 1, 1),
 (2, '1002', 2, 1804692600, 90, NULL, '1004', NULL, '1001', NULL, NULL, 2, 0),
 (3, '1003', 3, 1804723200, 120, NULL, NULL, NULL, NULL, NULL, NULL, 0, 0),
 (4, '1004', 4, 1804773600, 60, NULL, NULL, NULL, NULL, NULL, NULL, 1, 0),
 (5, '1005', 5, 1804780800, 120, NULL, NULL, NULL, '1002', NULL, NULL, 1, 0),
 (6, '1006', 6, 1804780800, 30, NULL, NULL, '1005', NULL, NULL, NULL, 1, 0);

CREATE TABLE scheduleAttributes (scheduleId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO scheduleAttributes VALUES
 (1, 'Level', 'All levels', 1), (1, 'Live stream', 'http://www.eventapp.example/asceports13/live/keynote.html', 1),
 (2, 'survey_id', '1001', 0), (2, 'Bring', 'Laptop with a spreadsheet program', 1), (3, 'ratable', 'false', 0);

CREATE TABLE sessionAttributes (rowId INTEGER PRIMARY KEY, sessionId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO sessionAttributes VALUES
 (1, 1, 'Credits', '1.0 PDH', 1), (2, 4, 'Questions', 'mailto:panel@ports2027.example', 1),
 (3, 1, 'translation_fr_title', 'Conf'||char(233)||'rence d''ouverture : les ports de demain', 0),
 (4, 1, 'translation_fr_description', 'Automatisation, transition '||char(233)||'nerg'||char(233)||'tique et adaptation au climat dans les ports.', 0),
 (5, 1, 'translation_fr_location_description', 'Grande salle de bal', 0),
 (6, 2, 'translation_fr_title', 'Atelier de dragage', 0), (7, 2, 'translation_fr_name', 'Atelier de dragage', 0);

CREATE TABLE speakers (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, title TEXT, company TEXT, bio TEXT, sort_text TEXT, picture TEXT, disclosures TEXT);
INSERT INTO speakers VALUES
 (1, '1001', 'Dr. Maria Santos', 'Chief Engineer', 'Port Authority of Lisbon', 'Maria leads the terminal expansion programme. See http://www.eventapp.example/asceports13/speakers/santos.html', 'SANTOS', 'http://static.vendor.example/asceports13/images/speaker1.png', 'No relevant financial relationships.'),
 (2, '1002', 'James O''Neil', 'Dredging Manager', 'Atlantic Dredging Co.', 'James has run dredging campaigns on four continents.', 'ONEIL', 'http://static.vendor.example/asceports13/images/speaker2.png', 'Employee of an exhibitor.'),
 (3, '1003', 'Aiko Tanaka', 'Research Scientist', 'Coastal Research Institute', 'Aiko studies sediment transport in tidal inlets.', 'TANAKA', NULL, NULL);

CREATE TABLE speakerTypes (rowid INTEGER PRIMARY KEY, speakerId INTEGER, type TEXT);
INSERT INTO speakerTypes VALUES (1, 1, 'speaker'), (2, 2, 'speaker'), (3, 3, 'author'), (4, 1, 'author');

CREATE TABLE scheduleSpeakers (scheduleId INTEGER, speakerId INTEGER, role TEXT);
INSERT INTO scheduleSpeakers VALUES (1, 1, 'Keynote'), (2, 2, 'Instructor'), (4, 1, 'Moderator'), (4, 3, 'Panelist'), (6, 3, NULL);

CREATE TABLE sessionHandouts (rowid INTEGER PRIMARY KEY, sessionId INTEGER, serverId TEXT, name TEXT, permalink TEXT, type TEXT, holdUntil INTEGER, removeAfter INTEGER);
INSERT INTO sessionHandouts VALUES
 (1, 1, '1001', 'Keynote slides', 'http://static.vendor.example/asceports13/files/keynote slides.pdf', 'pdf', NULL, 1830229200),
 (2, 2, '1002', 'Workshop recording', 'http://static.vendor.example/asceports13/files/workshop.mp3', 'mp3', NULL, NULL);

CREATE TABLE tracks (rowid INTEGER PRIMARY KEY, serverId TEXT, parentServerId TEXT, title TEXT, trackType TEXT, upperHierarchyTest INTEGER, lowerHierarchyTest INTEGER);
INSERT INTO tracks VALUES
 (1, '1001', NULL, 'Port Planning', NULL, 3, 0), (2, '1002', '1001', 'Terminal Design', NULL, 2, 1),
 (3, '1003', NULL, 'Coastal Engineering', NULL, 5, 4), (4, '1004', NULL, 'Introductory', 'Level', 7, 6), (5, '1005', NULL, 'Advanced', 'Level', 9, 8);

CREATE TABLE trackSessions (trackId INTEGER, sessionId INTEGER);
INSERT INTO trackSessions VALUES (1, 1), (2, 2), (3, 4), (3, 5), (3, 6), (4, 1), (4, 5), (5, 2), (5, 4);

CREATE TABLE papers (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, body TEXT, datePublished INTEGER, truncated INTEGER, fullPaper TEXT, authors TEXT, fullPaperIsDownload INTEGER, number TEXT, paperType TEXT, bodyCRC32 TEXT, category TEXT, subcategory TEXT, keywords TEXT, sortText TEXT, embargoDate INTEGER, encryptedAsJson TEXT);
INSERT INTO papers VALUES
 (1, '1001', 'Sediment Transport in Tidal Inlets', 'Field data from three inlets show how storms reset the ebb delta.
Dredging windows follow from the seasonal cycle.', 1789480800, 0, 'http://static.vendor.example/asceports13/files/paper1.pdf', NULL, 1, 'P1', 'poster', '3643453631', 'Coastal', 'Sediment', 'sediment inlet dredging', NULL, 1767589200, NULL),
 (2, '1002', 'Automated Container Terminals', 'Lessons from ten years of automated stacking cranes.', 1789480800, 0, NULL, 'J. O''Neil and the terminal operations team', 0, 'P2', 'poster', '2110329005', 'Terminals', NULL, 'automation cranes', NULL, NULL, NULL),
 (3, '1003', 'Breakwater Design Under Sea-Level Rise', 'A probabilistic method to raise rubble-mound breakwaters in stages.', 1792501200, 0, 'http://www.eventapp.example/asceports13/papers/breakwaters.html', NULL, 0, '12', 'presentation', '252670169', 'Coastal', 'Structures', 'breakwater sea level', NULL, NULL, NULL);

CREATE TABLE paperAuthors (paperId INTEGER, speakerId INTEGER);
INSERT INTO paperAuthors VALUES (1, 3), (2, 2), (3, 3), (3, 1);

CREATE TABLE sessionPapers (sessionId INTEGER, sessionServerId TEXT, paperServerId TEXT, posterNumber TEXT);
INSERT INTO sessionPapers VALUES (5, '1005', '1001', 'P1'), (5, '1005', '1002', 'P2'), (4, '1004', '1003', NULL);

CREATE TABLE exhibitors (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT NOT NULL, description TEXT, website TEXT, phone TEXT, logoURL TEXT, email TEXT, contactName TEXT, contactTitle TEXT, fax TEXT, meetingsApproved INTEGER, hideNameIfLogo INTEGER, alpha TEXT, rowColor INTEGER, sort_text TEXT, boothNumbers TEXT, score INTEGER NOT NULL);
INSERT INTO exhibitors VALUES
 (1, '1001', 'Atlantic Dredging Co.', 'Capital and maintenance dredging for ports and waterways.', 'www.atlantic-dredging.example', '+1 555 010 2000', 'http://static.vendor.example/asceports13/images/logo1.png', 'sales@atlantic-dredging.example', 'Rita Alvarez', 'Sales Director', '+1 555 010 2001', 1, 0, 'A', -1, NULL, '101', 5),
 (2, '1002', 'HarborCrane Systems', 'Ship-to-shore and yard cranes.', 'http://www.harborcrane.example', '+1 555 020 3000', NULL, 'info@harborcrane.example', NULL, NULL, NULL, 1, 0, 'H', 16776960, NULL, '102,201', 3),
 (3, '1003', 'Maritime Consulting Group', 'Port master plans and feasibility studies.', NULL, NULL, NULL, 'hello@mcg.example', 'Tom Berg', 'Partner', NULL, 0, 0, 'M', -1, NULL, '103', 0);

CREATE TABLE exhibitorAttributes (exhibitorId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO exhibitorAttributes VALUES
 (1, 'Founded', '1987', 1), (1, 'Brochure', 'http://static.vendor.example/asceports13/files/atlantic brochure.pdf', 1),
 (1, 'Press contact', 'mailto:press@atlantic-dredging.example', 1), (2, 'Founded', '2004', 1),
 (1, 'translation_fr_name', 'Dragage Atlantique', 1),
 (1, 'translation_fr_description', 'Dragage d'''||char(233)||'quipement et d''entretien pour les ports et les voies navigables.', 1),
 (1, 'translation_fr_person_title', 'Directrice commerciale', 1), (2, 'translation_fr_name', 'Grues HarborCrane', 1);

CREATE TABLE categories (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, parentId INTEGER, exhibitorCount INTEGER, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER);
INSERT INTO categories VALUES (1, '1001', 'Equipment', 0, 2, 0, 5), (2, '1002', 'Dredgers', 1, 1, 1, 2), (3, '1003', 'Cranes', 1, 1, 3, 4), (4, '1004', 'Services', 0, 1, 6, 7);

CREATE TABLE exhibitorCategories (rowId INTEGER PRIMARY KEY, exhibitorId INTEGER, categoryId INTEGER);
INSERT INTO exhibitorCategories VALUES (1, 1, 2), (2, 2, 3), (3, 3, 4);

CREATE TABLE exhibitorHandouts (rowid INTEGER PRIMARY KEY, exhibitorId INTEGER, serverId TEXT, name TEXT, permalink TEXT, type TEXT, holdUntil INTEGER, removeAfter INTEGER);
INSERT INTO exhibitorHandouts VALUES
 (1, 1, '1001', 'Fleet overview', 'http://static.vendor.example/asceports13/files/fleet.pdf', 'pdf', NULL, NULL),
 (2, 1, '1002', 'Podcast: Dredging 101', 'http://static.vendor.example/asceports13/files/dredging101.mp3', 'mp3', NULL, 1830229200),
 (3, 2, '1003', 'Crane specifications', 'http://static.vendor.example/asceports13/files/cranes.pdf', 'pdf', 1767589200, NULL),
 (4, 1, '1004', 'Price list 2025', 'http://static.vendor.example/asceports13/files/prices2025.pdf', 'pdf', NULL, 1767225600),
 (5, 1, '1005', 'Dredger launch brochure', 'http://static.vendor.example/asceports13/files/launch.pdf', 'pdf', 1861920000, NULL);

CREATE TABLE exhibitorVideos (exhibitorId INTEGER, serverId TEXT, name TEXT, permalink TEXT, duration INTEGER, thumbnail TEXT, format TEXT);
INSERT INTO exhibitorVideos VALUES
 (1, '1001', 'Fleet tour', 'http://static.vendor.example/asceports13/files/fleet-tour.mp4', 125, 'http://static.vendor.example/asceports13/images/video1.png', 'mp4'),
 (2, '1002', 'Crane demo', 'http://static.vendor.example/asceports13/files/crane-demo.mp4', 60, 'http://static.vendor.example/asceports13/images/video2.png', 'mp4');

CREATE TABLE exhibitorStaff (serverId TEXT, exhibitorId TEXT, meetingSlots TEXT);
INSERT INTO exhibitorStaff VALUES
 ('20011', '1001', '[{"start_time":"2027/03/10 15:00:00 +0000","end_time":"2027/03/10 22:00:00 +0000"},{"start_time":"2027/03/11 14:00:00 +0000","end_time":"2027/03/11 18:00:00 +0000"}]'),
 ('20012', '1001', '[]'),
 ('20021', '1002', '[{"start_time":"2027/03/11 15:00:00 +0000","end_time":"2027/03/11 20:00:00 +0000"}]');

CREATE TABLE places (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, type TEXT, sortText TEXT, backgroundImage TEXT, backgroundImageScale REAL, offsetX REAL, offsetY REAL, width REAL, height REAL, scale REAL, equatorialCorrection REAL);
INSERT INTO places VALUES
 (1, '1001', 'Exhibit Hall A', NULL, 'A', 'http://static.vendor.example/asceports13/images/hall-a.png', 0.256, 0, 0, 1000, 600, 1.0, 12.5),
 (2, '1002', 'Conference Level 2', NULL, 'B', 'http://static.vendor.example/asceports13/images/level-2.png', 0.32, 0, 0, 800, 400, 1.0, NULL),
 (3, '1003', 'Harbour Site Plan', 'static', 'C', 'http://static.vendor.example/asceports13/images/site-plan.png', 1.0, 0, 0, 1200, 800, 1.0, NULL);

CREATE TABLE booths (rowid INTEGER PRIMARY KEY, serverId TEXT, placeId INTEGER, number TEXT, backgroundColor INTEGER, requiredCaption TEXT, fullCaption TEXT, boundsX REAL, boundsY REAL, boundsWidth REAL, boundsHeight REAL, captionX REAL, captionY REAL, captionWidth REAL, captionHeight REAL, isRectangular INTEGER, image TEXT, type TEXT, exhibitorId TEXT, z INTEGER, actionUrl TEXT);
INSERT INTO booths VALUES
 (1, '1001', 1, '101', -1, '101', 'Atlantic Dredging Co.', 100, 100, 150, 100, 105, 105, 140, 30, 1, 'http://static.vendor.example/asceports13/images/logo1.png', 'booth', '1001', 1, NULL),
 (2, '1002', 1, '102', 13421772, '102', 'HarborCrane Systems', 300, 100, 150, 120, 305, 105, 140, 30, 0, NULL, 'booth', '1002', 1, NULL),
 (3, '1003', 1, '103', -1, '103', 'Maritime Consulting Group', 500, 100, 100, 100, 505, 105, 90, 30, 1, NULL, NULL, '1003', 1, NULL),
 (4, '1004', 1, 'Room A', 16753920, 'Room A', 'Room A', 100, 400, 300, 150, 110, 410, 280, 30, 1, NULL, 'room', NULL, 0, NULL),
 (5, '1005', 2, 'Grand Ballroom', 16753920, 'Ballroom', 'Grand Ballroom', 300, 50, 400, 250, 310, 60, 380, 30, 1, NULL, 'room', NULL, 0, NULL),
 (6, '1006', 2, '201', -1, '201', 'HarborCrane Systems', 50, 50, 100, 100, 55, 55, 90, 30, 1, NULL, 'booth', '1002', 1, 'asceports13://exhibitor?exhibitor=1002'),
 (7, '1007', 1, 'Info', -2, 'Info', 'Information desk', 700, 400, 80, 80, 705, 405, 70, 30, 1, NULL, 'booth', NULL, 2, 'asceports13://alerts');

CREATE TABLE boothExhibitors (boothId INTEGER, exhibitorId INTEGER);
INSERT INTO boothExhibitors VALUES (1, 1), (2, 2), (3, 3), (6, 2), (4, NULL);

CREATE TABLE boothSchedules (boothId INTEGER, scheduleId INTEGER);
INSERT INTO boothSchedules VALUES (5, 1), (5, 4), (4, 5), (4, 6);

CREATE TABLE boothCoordinates (boothId INTEGER, x REAL, y REAL, orderNumber INTEGER);
INSERT INTO boothCoordinates VALUES (2, 300, 100, 0), (2, 450, 100, 1), (2, 450, 220, 2), (2, 370, 220, 3), (2, 300, 160, 4);

CREATE TABLE boothExitPoints (boothId INTEGER, x REAL, y REAL);
INSERT INTO boothExitPoints VALUES (1, 175, 200), (2, 375, 220), (3, 550, 200), (4, 250, 400), (6, 100, 150), (5, 500, 300);

CREATE TABLE routePoints (serverId TEXT, placeId TEXT, coordinate TEXT);
INSERT INTO routePoints VALUES
 ('1001', '1001', '{"x":175,"y":300}'), ('1002', '1001', '{"x":375,"y":300}'), ('1003', '1001', '{"x":550,"y":300}'),
 ('1004', '1001', '{"x":700,"y":300}'), ('1005', '1002', '{"x":100,"y":350}'), ('1006', '1002', '{"x":500,"y":350}');

CREATE TABLE routeConnections (serverId TEXT, startPlaceId TEXT, endPlaceId TEXT, startPointId TEXT, endPointId TEXT);
INSERT INTO routeConnections VALUES
 ('1001', '1001', '1001', '1001', '1002'), ('1002', '1001', '1001', '1002', '1003'), ('1003', '1001', '1001', '1003', '1004'), ('1004', '1001', '1002', '1004', '1005'), ('1005', '1002', '1002', '1005', '1006');

CREATE TABLE placeWifiSignals (serverId TEXT, placeId INTEGER, bssid TEXT, reading INTEGER, score REAL, mapX REAL, mapY REAL);
INSERT INTO placeWifiSignals VALUES ('1001', 1, '02:00:00:00:00:01', -50, 10, 175, 300), ('1002', 1, '02:00:00:00:00:02', -60, 8, 550, 300), ('1003', 2, '02:00:00:00:00:03', -55, 9, 500, 350);

CREATE TABLE products (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT, image_url TEXT, exhibitorId INTEGER);
INSERT INTO products VALUES
 (1, '1001', 'Cutter Suction Dredger CSD-650', 'A 6,500 kW cutter suction dredger for rock and clay.', 'http://static.vendor.example/asceports13/images/product1.png', 1),
 (2, '1002', 'Ship-to-Shore Crane STS-65', 'Outreach 65 m, twin-lift spreader.', 'http://static.vendor.example/asceports13/images/product2.png', 2),
 (3, '1003', 'Port Master Plan Study', 'A 20-year master plan with demand forecast.', NULL, 3);

CREATE TABLE productCategories (rowId INTEGER PRIMARY KEY, productId INTEGER, level1 TEXT, level2 TEXT, level3 TEXT);
INSERT INTO productCategories VALUES (1, 1, 'Equipment', 'Dredgers', 'Cutter suction'), (2, 2, 'Equipment', 'Cranes', NULL), (3, 3, 'Services', NULL, NULL);

CREATE TABLE productPictures (rowId INTEGER PRIMARY KEY, productId INTEGER, title TEXT, caption TEXT, url TEXT, thumbnail TEXT, main INTEGER);
INSERT INTO productPictures VALUES
 (1, 1, 'Side view', 'The CSD-650 at work', 'http://static.vendor.example/asceports13/images/product1-a.png', 'http://static.vendor.example/asceports13/images/product1-a-thumb.png', 1),
 (2, 1, 'Cutter head', 'Rock cutter head', 'http://static.vendor.example/asceports13/images/product1-b.png', 'http://static.vendor.example/asceports13/images/product1-b-thumb.png', 0),
 (3, 2, 'Quay view', NULL, 'http://static.vendor.example/asceports13/images/product2-a.png', 'http://static.vendor.example/asceports13/images/product2-a-thumb.png', 1);

CREATE TABLE productVideos (rowId INTEGER PRIMARY KEY, productId INTEGER, title TEXT, caption TEXT, url TEXT, thumbnail TEXT);
INSERT INTO productVideos VALUES
 (1, 1, 'Dredger at work', 'Two minutes on board', 'http://static.vendor.example/asceports13/files/dredger.mp4', 'http://static.vendor.example/asceports13/images/video3.png'),
 (2, 2, 'Twin lift', NULL, 'http://static.vendor.example/asceports13/files/twinlift.mp4', 'http://static.vendor.example/asceports13/images/video4.png');

CREATE TABLE productHandouts (rowId INTEGER PRIMARY KEY, productId INTEGER, title TEXT, description TEXT, url TEXT);
INSERT INTO productHandouts VALUES
 (1, 1, 'Datasheet', 'Main dimensions and power', 'http://static.vendor.example/asceports13/files/csd650.pdf'),
 (2, 2, 'Datasheet', 'Outreach and lift', 'http://static.vendor.example/asceports13/files/sts65.pdf');

CREATE TABLE conferenceAlerts (rowid INTEGER PRIMARY KEY, serverId TEXT, status TEXT, description TEXT, date INTEGER, android INTEGER, fromExhibitorId TEXT);
INSERT INTO conferenceAlerts VALUES
 (1, '1001', 'Registration is open', 'Register before <b>January 31</b> for the early rate: asceports13://registration', 1780329600, 1, NULL),
 (2, '1002', 'Crane demo times', 'HarborCrane Systems shows the twin lift every hour at booth 102.', 1793651400, 1, '1002'),
 (3, '1003', 'Welcome to Ports 2027', 'Badges are at the registration desk from 7:30.', 1804681800, 1, NULL);

CREATE TABLE documents (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, url TEXT, type TEXT);
INSERT INTO documents VALUES
 (1, '1001', 'Final Program', 'http://static.vendor.example/asceports13/files/program.pdf', 'document'),
 (2, '1002', 'Floor Plan', 'http://static.vendor.example/asceports13/files/floorplan.pdf', 'document'),
 (3, '1003', 'Show Daily: Day 1', 'http://static.vendor.example/asceports13/files/daily1.pdf', 'daily'),
 (4, '1004', 'Show Daily: Day 2', 'http://static.vendor.example/asceports13/files/daily2.pdf', 'daily');

CREATE TABLE pressItems (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, url TEXT, date INTEGER);
INSERT INTO pressItems VALUES
 (1, '1001', 'Ports 2027 announces keynote', 'http://static.vendor.example/asceports13/files/press1.pdf', 1789480800),
 (2, '1002', 'Record exhibitor numbers', 'http://static.vendor.example/asceports13/files/press2.pdf', 1793651400);

CREATE TABLE newsItems (rowid INTEGER PRIMARY KEY, feedName TEXT, title TEXT, date INTEGER, permalink TEXT);
INSERT INTO newsItems VALUES
 (1, 'Show News', 'Shuttle buses between hotels and venue', 1795179600, 'http://www.eventapp.example/asceports13/news/shuttles.html'),
 (2, 'Show News', 'Keynote speaker confirmed', 1789480800, 'http://www.eventapp.example/asceports13/news/keynote.html'),
 (3, 'Industry', 'Global container volumes up 3%', 1792501200, 'http://www.eventapp.example/asceports13/news/volumes.html');

CREATE TABLE books (rowid INTEGER PRIMARY KEY, name TEXT, imageUrl TEXT, description TEXT, type TEXT);
INSERT INTO books VALUES
 (1, 'Port Designer''s Handbook', 'http://static.vendor.example/asceports13/images/book1.png', '<p>The standard reference for port layout and quay design.</p>', 'Bookstore'),
 (2, 'Coastal Engineering Manual', 'http://static.vendor.example/asceports13/images/book2.png', '<p>Waves, currents and coastal structures.</p>', NULL);

CREATE TABLE bookLinks (bookId INTEGER, name TEXT, url TEXT, price TEXT);
INSERT INTO bookLinks VALUES
 (1, 'Print edition', 'http://www.eventapp.example/asceports13/books/handbook-print.html', '$89'),
 (1, 'E-book', 'http://www.eventapp.example/asceports13/books/handbook-ebook.html', '$59'),
 (2, 'Print edition', 'http://www.eventapp.example/asceports13/books/manual.html', '$120');

CREATE TABLE localPlaces (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, description TEXT, website TEXT, address TEXT, phone TEXT, latitude REAL, longitude REAL, type TEXT, subtype TEXT);
INSERT INTO localPlaces VALUES
 (1, '1001', 'Harbourview Grill', 'Seafood with a view of the container terminal.', 'www.eventapp.example/asceports13/local/grill.html', '12 Pier Road', '+1 555 030 1000', 40.7003, -74.0122, 'Restaurants', 'Seafood'),
 (2, '1002', 'Pier 9 Coffee', 'Espresso and pastries.', NULL, '9 Pier Road', '+1 555 030 2000', 40.7010, -74.0130, 'Restaurants', 'Cafes'),
 (3, '1003', 'Dockside Hotel', 'Conference hotel, five minutes on foot.', 'www.eventapp.example/asceports13/local/hotel.html', '1 Harbour Square', '+1 555 030 3000', NULL, NULL, 'Hotels', 'Hotels');

CREATE TABLE people (rowId INTEGER PRIMARY KEY, name TEXT, title TEXT, company TEXT, bio TEXT, sortText TEXT, hide INTEGER);
INSERT INTO people VALUES
 (1, 'Laura Chen', 'Program Chair', 'Ports 2027', 'Laura chairs the technical program.', 'CHEN', 0),
 (2, 'Peter Novak', 'Exhibits Manager', 'Ports 2027', 'Contact Peter about booths.', 'NOVAK', 0),
 (3, 'Hidden Person', NULL, NULL, NULL, 'PERSON', NULL);

CREATE TABLE peopleGroups (rowId INTEGER PRIMARY KEY, personID INTEGER, groupName TEXT);
INSERT INTO peopleGroups VALUES (1, 1, 'Program Committee'), (2, 2, 'Organizing Committee'), (3, 1, 'Organizing Committee');

CREATE TABLE surveys (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, intro TEXT);
INSERT INTO surveys VALUES (1, '1001', 'Session Feedback', 'Tell us how the session went.'||char(13)||char(10)||'It takes one minute.'), (2, '1002', 'Exhibitor Feedback', 'How was your visit?');

CREATE TABLE surveyQuestions (rowid INTEGER PRIMARY KEY, surveyId INTEGER, question TEXT, answerType TEXT, questionIndex INTEGER);
INSERT INTO surveyQuestions VALUES
 (1, 1, 'Overall rating', 'rating', 0), (2, 1, 'Was the level right?', 'singleselect', 1), (3, 1, 'Rate the speakers', 'speakers', 2), (4, 1, 'Comments', 'text', 3),
 (5, 2, 'Overall rating', 'rating', 0), (6, 2, 'What interested you?', 'multiselect', 1), (7, 2, 'Comments', 'text', 2);

CREATE TABLE surveyQuestionChoices (rowid INTEGER PRIMARY KEY, surveyQuestionId INTEGER, choiceIndex INTEGER, choice TEXT);
INSERT INTO surveyQuestionChoices VALUES (1, 2, 0, 'Too basic'), (2, 2, 1, 'About right'), (3, 2, 2, 'Too advanced'), (4, 6, 0, 'Products'), (5, 6, 1, 'Services'), (6, 6, 2, 'Meetings');

CREATE TABLE treasureHunts (rowId INTEGER PRIMARY KEY, serverId TEXT, name TEXT);
INSERT INTO treasureHunts VALUES (1, '7972b11da60c5d175a54392b02fa65da', 'Exhibit Hall Hunt');

CREATE TABLE premiumDocuments (rowid INTEGER PRIMARY KEY, serverId TEXT, name TEXT, url TEXT);
INSERT INTO premiumDocuments VALUES
 (1, '1001', 'Proceedings Volume 1', 'http://static.vendor.example/asceports13/files/proceedings1.pdf'),
 (2, '1002', 'Proceedings Volume 2', 'http://static.vendor.example/asceports13/files/proceedings2.pdf');

-- Translations other than sessions' and exhibitors': Utils reads <kind>Attributes rows named translation_<language>_<field>.
CREATE TABLE speakerAttributes (speakerId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO speakerAttributes VALUES (1, 'translation_fr_title', 'Ing'||char(233)||'nieure en chef', 0), (2, 'translation_fr_title', 'Responsable du dragage', 0);
CREATE TABLE productAttributes (productId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO productAttributes VALUES (1, 'translation_fr_name', 'Drague suceuse '||char(224)||' d'||char(233)||'sagr'||char(233)||'gateur CSD-650', 0), (2, 'translation_fr_name', 'Portique de quai STS-65', 0);
CREATE TABLE placeAttributes (placeId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO placeAttributes VALUES (1, 'translation_fr_name', 'Hall d''exposition A', 0), (2, 'translation_fr_name', 'Niveau conf'||char(233)||'rences 2', 0);
CREATE TABLE alertAttributes (alertId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO alertAttributes VALUES (1, 'translation_fr_title', 'Les inscriptions sont ouvertes', 0), (2, 'translation_fr_title', 'Horaires des d'||char(233)||'monstrations de grues', 0);
CREATE TABLE trackAttributes (trackId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO trackAttributes VALUES (1, 'translation_fr_title', 'Planification portuaire', 0), (3, 'translation_fr_title', 'G'||char(233)||'nie c'||char(244)||'tier', 0);
CREATE TABLE categoryAttributes (categoryId INTEGER, name TEXT, value TEXT, visible INTEGER);
INSERT INTO categoryAttributes VALUES (1, 'translation_fr_name', char(201)||'quipement', 0), (2, 'translation_fr_name', 'Dragues', 0), (3, 'translation_fr_name', 'Grues', 0);
CREATE TABLE screenAttributes (screenId TEXT, name TEXT, value TEXT, visible INTEGER);

INSERT INTO strings VALUES
 ('Exhibitors', NULL, 'fr', 'Exposants'), ('Speakers', NULL, 'fr', 'Conf'||char(233)||'renciers'), ('Sessions', NULL, 'fr', 'Sessions'),
 ('Maps', NULL, 'fr', 'Plans'), ('Alerts', NULL, 'fr', 'Alertes'),
 ('Privacy Policy', NULL, 'en', '<html><body><h1>Privacy Policy</h1><p>Ports 2027 keeps your profile, schedule and notes only to sync them between your devices and the show. Nothing is sold or shared with exhibitors unless you publish your profile.</p></body></html>'),
 ('Registration Template', 'asceports13', 'en', '<!-- BEGIN: main --><html><head><meta name="viewport" content="width=device-width"/></head><body><h1>Registration</h1><!-- BEGIN: checkin --><p><img src="{CHECKINIMAGE}" width="100%"/></p><p>{HELPTEXT}</p><!-- END: checkin --><!-- BEGIN: assets --><h2>Your documents</h2><!-- BEGIN: asset --><p><img src="{ASSETURL}" width="100%"/></p><!-- END: asset --><!-- END: assets --></body></html><!-- END: main -->'),
 ('Localized Exhibitor HTML', 'asceports13', 'en', '<!-- BEGIN: main --><html><head><meta name="viewport" content="width=device-width"/><link rel="stylesheet" type="text/css" href="style.css"/><script type="text/javascript" src="{JQUERYURL}"></script>
<script type="text/javascript">function showStuff(id) { var e = document.getElementById(id); if (e) e.style.display = "inline"; } function hideStuff(id) { var e = document.getElementById(id); if (e) e.style.display = "none"; }</script></head><body>
<!-- BEGIN: logo --><p class="logo"><img src="{LOGOSRC}"/></p><!-- END: logo -->
<h1>{NAME}</h1>
<ul class="actions">
<li><a id="bookmark" class="{BOOKMARKED}" href="{URLSCHEME}://toggleBookmark">Bookmark</a></li>
<li><a id="visited" class="{VISITED}" href="{URLSCHEME}://toggleVisit">Visited</a></li>
<li><a id="addToSchedule" href="{URLSCHEME}://addExhibitorToSchedule">Add to My Schedule</a></li>
<li><a id="notes" href="{URLSCHEME}://notes">Notes</a></li>
<!-- BEGIN: requestmeeting --><li><a href="{URLSCHEME}://requestMeeting">Request a Meeting</a></li><!-- END: requestmeeting -->
<!-- BEGIN: routing --><li id="checkin"><a href="{URLSCHEME}://mapRouting">Route to Booth</a></li><!-- END: routing -->
</ul>
<!-- BEGIN: about --><div class="about">{DESCRIPTION}</div><!-- END: about -->
<ul class="contact">
<!-- BEGIN: website --><li><a href="{WEBSITEURL}">{WEBSITE}</a></li><!-- END: website -->
<!-- BEGIN: phone --><li><a href="tel:{PHONE}">{PHONE}</a></li><!-- END: phone -->
<!-- BEGIN: email --><li><a href="mailto:{EMAIL}">{EMAIL}</a></li><!-- END: email -->
<!-- BEGIN: contact --><li>{CONTACTNAME}</li><!-- END: contact -->
<!-- BEGIN: title --><li>{CONTACTTITLE}</li><!-- END: title -->
<!-- BEGIN: fax --><li>Fax: {FAX}</li><!-- END: fax -->
</ul>
<!-- BEGIN: attributes --><table class="attributes"><!-- BEGIN: attribute --><tr><th>{ATTRIBUTE_NAME}</th><td>{ATTRIBUTE_VALUE}</td></tr><!-- END: attribute --></table><!-- END: attributes -->
<!-- BEGIN: booths --><div id="map"><h2>Booths</h2><ul><!-- BEGIN: booth --><li><a href="booth://{PLACEID}:{BOOTHID}">Booth {BOOTH}</a></li><!-- END: booth --></ul></div><!-- END: booths -->
<!-- BEGIN: categories --><h2>Categories</h2><ul><!-- BEGIN: category --><li>{CATEGORYNAME}</li><!-- END: category --></ul><!-- END: categories -->
<!-- BEGIN: events --><h2>Sessions</h2><ul><!-- BEGIN: event --><li><a href="event://{EVENTID}">{EVENTNAME}</a></li><!-- END: event --></ul><!-- END: events -->
<!-- BEGIN: products --><h2>Products</h2><ul><!-- BEGIN: product --><li><a href="{URLSCHEME}://product?product={PRODUCTID}"><img class="{PRODUCTIMAGECLASS}" src="{PRODUCTIMAGE}" width="40"/> {PRODUCTNAME}</a></li><!-- END: product --></ul><!-- END: products -->
<!-- BEGIN: handouts --><h2>Handouts</h2><ul><!-- BEGIN: handout --><li><a href="{URLSCHEME}://handout?url={HANDOUTURL}"><img src="{HANDOUTIMAGE}" width="20"/> {HANDOUTNAME}</a> <img id="spinner_{HANDOUTID}" src="{SPINNERURL}" width="16" style="display:none"/></li><!-- END: handout --></ul><!-- END: handouts -->
<!-- BEGIN: videos --><h2>Videos</h2><ul><!-- BEGIN: video --><li><a href="{URLSCHEME}://video?url={VIDEOURL}"><img src="{VIDEOTHUMB}" width="80"/><img src="{VIDEOOVERLAY}" width="20"/> {VIDEONAME} ({VIDEODURATION})</a> <img id="videospinner_{VIDEOID}" src="{SPINNERURL}" width="16" style="display:none"/></li><!-- END: video --></ul><!-- END: videos -->
</body></html><!-- END: main -->'),
 ('Localized Abstract HTML', 'asceports13', 'en', '<!-- BEGIN: main --><html><head><meta name="viewport" content="width=device-width"/><link rel="stylesheet" type="text/css" href="style.css"/><script type="text/javascript" src="{JQUERYURL}"></script></head><body>
<h1>{NAME}</h1>
<!-- BEGIN: number --><p class="number">No. {NUMBER}</p><!-- END: number -->
<!-- BEGIN: category --><p class="category">{CATEGORY}<!-- BEGIN: subcategory --> / {SUBCATEGORY}<!-- END: subcategory --></p><!-- END: category -->
<ul class="actions"><li><a id="bookmark" class="{BOOKMARKED}" href="{URLSCHEME}://toggleBookmark">Bookmark</a></li>
<!-- BEGIN: visited --><li><a id="visited" class="{VISITED}" href="{URLSCHEME}://toggleVisit">Visited</a></li><!-- END: visited --></ul>
<!-- BEGIN: abstractBody --><div class="body">{BODY}</div><!-- END: abstractBody -->
<!-- BEGIN: authors --><h2>{AUTHORHEADING}</h2><ul><!-- BEGIN: author --><li><a href="{URLSCHEME}://speaker?speaker={SPEAKERID}">{AUTHORS}</a></li><!-- END: author --></ul><!-- END: authors -->
<!-- BEGIN: sessions2 --><h2>Sessions</h2><ul><!-- BEGIN: session2 --><li><a href="{URLSCHEME}://event?event={SESSIONID}">{SESSIONS}</a></li><!-- END: session2 --></ul><!-- END: sessions2 -->
<!-- BEGIN: fullPaper --><p><a href="{PAPERURL}"><img src="{DOWNLOADICON}" width="20"/> Full paper</a> <img id="spinner_{PAPERID}" src="{SPINNERURL}" width="16" style="display:none"/></p><!-- END: fullPaper -->
<!-- BEGIN: fullPaperLink --><p><a href="{PAPERURL}">Full paper</a></p><!-- END: fullPaperLink -->
</body></html><!-- END: main -->');

INSERT INTO screens VALUES ('dashboard', '{"version":3,"title":"Ports 2027","css":"h1{color:#0b4f6c;margin:4px 8px;} p.dates{margin:0 8px;color:#555;}","resources":{"logo":"http://static.vendor.example/asceports13/images/show-logo.png"},
"leftButton":{"image":"sync.png","target":"sync"},"rightButton":{"image":"settings_small.png","target":"settings"},
"templates":{"recentActivity":{"heading":"<h3>%%Recent Activity%%</h3>"}},
"content":[
{"type":"html","content":"<img src=\"[[logo]]\" width=\"48\" height=\"48\"/><h1>Ports 2027</h1><p class=\"dates\">March 10-11, 2027 - Harbour Convention Center</p>"},
{"type":"syncNotice"},{"type":"bannerAd"},{"type":"recentActivity","count":3},{"type":"upcomingSchedule"},
{"type":"buttonGrid","content":[
{"target":"events","image":"events.png","caption":"Sessions"},{"target":"entertainment","image":"entertainment.png","caption":"Social Events"},
{"target":"speakers","image":"speakers.png","caption":"Speakers"},{"target":"abstracts","image":"abstracts.png","caption":"Abstracts"},
{"target":"exhibitors","image":"exhibitors.png","caption":"Exhibitors"},{"target":"products","image":"http://static.vendor.example/asceports13/images/product-default.png","caption":"Products"},
{"target":"places","image":"maps.png","caption":"Maps"},{"target":"exhibitorSearch","image":"locate.png","caption":"Locate Me"},
{"target":"alerts","image":"alerts.png","caption":"Alerts"},{"target":"messages","image":"messages.png","caption":"Messages"},
{"target":"friends","image":"friends.png","caption":"Friends"},{"target":"people","image":"people.png","caption":"People"},
{"target":"offers","image":"offers.png","caption":"Special Offers"},{"target":"documents","image":"documents.png","caption":"Documents"},
{"target":"dailies","image":"dailies.png","caption":"Show Dailies"},{"target":"pressCenter","image":"press.png","caption":"Press Center"},
{"target":"downloads","image":"downloads.png","caption":"Downloads"},{"target":"library","image":"library.png","caption":"Library"},
{"target":"localPlaces","image":"local.png","caption":"Local Info"},{"target":"news","image":"news.png","caption":"News"},{"target":"newsList","image":"news.png","caption":"Headlines"},
{"target":"photos","image":"photos.png","caption":"Photos"},{"target":"videos","image":"videos.png","caption":"Videos"},
{"target":"twitter","image":"twitter.png","caption":"Twitter"},{"target":"barcodeScanner","image":"scanner.png","caption":"Scan"},
{"target":"premiumDocuments","image":"premium.png","caption":"Proceedings"},{"target":"registration","image":"badge_white.png","caption":"Registration"},
{"target":"leads","image":"leads.png","caption":"Leads","hidden":true},{"target":"leadCapture","image":"capture.png","caption":"Capture Lead","hidden":true},
{"target":"aboutShow","image":"about.png","caption":"About"}]}]}'),
 ('aboutShow', '{"version":1,"title":"About","content":[{"type":"html","content":"<h1>Ports 2027</h1><p>The conference for port planners, dredging engineers and terminal operators.</p><p><a href=\"http://www.eventapp.example/asceports13/iphone/show.html\">More about the show</a></p><p><a href=\"http://static.vendor.example/asceports13/files/program.pdf\">Final Program (PDF)</a></p>"}]}');

COMMIT;
