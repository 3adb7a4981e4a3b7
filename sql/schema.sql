-- Sample schema for the jdbc package: run as root, `mariadb -u root < sql/schema.sql`.
-- It drops and recreates the two databases and the user that conf/sqldb.xml logs in as.

DROP DATABASE IF EXISTS world;
CREATE DATABASE world;
USE world;

CREATE TABLE Country (
  Code CHAR(3) NOT NULL PRIMARY KEY,
  Name VARCHAR(52) NOT NULL,
  Continent VARCHAR(20) NOT NULL,
  Population INT NOT NULL
);
INSERT INTO Country VALUES
  ('ARG', 'Argentina', 'South America', 37032000),
  ('BRA', 'Brazil', 'South America', 170115000),
  ('CAN', 'Canada', 'North America', 31147000),
  ('DEU', 'Germany', 'Europe', 82164700),
  ('FRA', 'France', 'Europe', 59225700),
  ('JPN', 'Japan', 'Asia', 126714000),
  ('NLD', 'Netherlands', 'Europe', 15864000);

CREATE TABLE City (
  ID INT NOT NULL PRIMARY KEY,
  Name VARCHAR(35) NOT NULL,
  CountryCode CHAR(3) NOT NULL,
  Population INT NOT NULL
);
INSERT INTO City VALUES
  (1, 'Buenos Aires', 'ARG', 2982146),
  (2, 'Sao Paulo', 'BRA', 9968485),
  (3, 'Toronto', 'CAN', 688275),
  (4, 'Berlin', 'DEU', 3386667),
  (5, 'Paris', 'FRA', 2125246),
  (6, 'Tokyo', 'JPN', 7980230),
  (7, 'Amsterdam', 'NLD', 731200);

CREATE TABLE CountryLanguage (
  CountryCode CHAR(3) NOT NULL,
  Language VARCHAR(30) NOT NULL,
  IsOfficial ENUM('T', 'F') NOT NULL,
  Percentage DECIMAL(4,1) NOT NULL,
  PRIMARY KEY (CountryCode, Language)
);
INSERT INTO CountryLanguage VALUES
  ('ARG', 'Spanish', 'T', 96.8),
  ('BRA', 'Portuguese', 'T', 97.5),
  ('CAN', 'English', 'T', 60.4),
  ('CAN', 'French', 'T', 23.4),
  ('DEU', 'German', 'T', 91.3),
  ('FRA', 'French', 'T', 93.6),
  ('JPN', 'Japanese', 'T', 99.1);

DROP DATABASE IF EXISTS bio_fulltext;
CREATE DATABASE bio_fulltext;
USE bio_fulltext;

CREATE TABLE medline_citation (
  pmid INT NOT NULL PRIMARY KEY,
  article_title VARCHAR(255),
  abstract_text TEXT,
  date_month VARCHAR(2),
  date_day VARCHAR(2),
  date_year VARCHAR(4)
);
INSERT INTO medline_citation VALUES
  (18806258, 'Gene expression in cortical neurons', 'We measured expression in cultured neurons.', '09', '22', '2008'),
  (18806259, 'A survey of protein folding', 'Folding pathways are reviewed.', '09', '23', '2008'),
  (18806260, 'Text mining of biomedical articles', NULL, NULL, NULL, NULL);

CREATE TABLE medline_fulltext (
  pmid INT NOT NULL PRIMARY KEY,
  feature VARCHAR(64) NOT NULL,
  full_text MEDIUMTEXT NOT NULL
);
INSERT INTO medline_fulltext VALUES
  (18806258, 'html', 'Introduction. Methods. Results.'),
  (18806259, 'pdf', 'Background. Discussion.');

CREATE TABLE medline_sections (
  pmid INT NOT NULL,
  section_order INT NOT NULL,
  page INT NOT NULL,
  section_title VARCHAR(255) NOT NULL,
  section_text TEXT NOT NULL,
  PRIMARY KEY (pmid, section_order)
);
INSERT INTO medline_sections VALUES
  (18806258, 1, 1, 'Introduction', 'Neurons express many genes.'),
  (18806258, 2, 2, 'Methods', 'Cells were cultured for ten days.'),
  (18806258, 3, 1, 'Abstract', 'Expression was measured.'),
  (18806259, 1, 1, 'Background', 'Proteins fold.');

CREATE TABLE medline_keyphrases (
  pmid INT NOT NULL,
  keyphrase VARCHAR(255) NOT NULL,
  PRIMARY KEY (pmid, keyphrase)
);
INSERT INTO medline_keyphrases VALUES
  (18806258, 'gene expression'),
  (18806258, 'cortical neurons'),
  (18806259, 'protein folding');

CREATE TABLE medline_author (
  pmid INT NOT NULL,
  author_order INT NOT NULL,
  last_name VARCHAR(100) NOT NULL,
  fore_name VARCHAR(100),
  PRIMARY KEY (pmid, author_order)
);
INSERT INTO medline_author VALUES
  (18806258, 1, 'Smith', 'Anna'),
  (18806259, 1, 'Jones', 'Peter'),
  (18806259, 2, 'Lee', 'Min');

CREATE TABLE medline_references (
  pmid INT NOT NULL,
  ref_order INT NOT NULL,
  ref_text VARCHAR(255) NOT NULL,
  PRIMARY KEY (pmid, ref_order)
);
INSERT INTO medline_references VALUES
  (18806258, 1, 'Smith A. Neurons. 2005.'),
  (18806258, 2, 'Jones P. Genes. 2006.');

DROP USER IF EXISTS 'aldavex'@'localhost';
DROP USER IF EXISTS 'aldavex'@'127.0.0.1';
CREATE USER 'aldavex'@'localhost' IDENTIFIED BY 'aldavex_pw';
CREATE USER 'aldavex'@'127.0.0.1' IDENTIFIED BY 'aldavex_pw';
GRANT ALL PRIVILEGES ON world.* TO 'aldavex'@'localhost', 'aldavex'@'127.0.0.1';
GRANT ALL PRIVILEGES ON bio_fulltext.* TO 'aldavex'@'localhost', 'aldavex'@'127.0.0.1';
