-- Database, tables and user that mysql.Mysql connects with. Safe to run again.
CREATE DATABASE IF NOT EXISTS new_odds;
CREATE USER IF NOT EXISTS 'DB_USERNAME'@'%' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USERNAME'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON new_odds.* TO 'DB_USERNAME'@'%';
GRANT ALL PRIVILEGES ON new_odds.* TO 'DB_USERNAME'@'localhost';

USE new_odds;

CREATE TABLE IF NOT EXISTS Sport (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS Country (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS League (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	sportId INT NOT NULL,
	countryId INT NOT NULL,
	parsedYear VARCHAR(16),
	parsedPage INT,
	lastParsedGameDate DATETIME,
	UNIQUE (name, countryId, sportId)
);

CREATE TABLE IF NOT EXISTS Team (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	sportId INT,
	countryId INT,
	leagueId INT
);

CREATE TABLE IF NOT EXISTS SoccerResults (
	id INT AUTO_INCREMENT PRIMARY KEY,
	homeTeamId INT NOT NULL,
	awayTeamId INT NOT NULL,
	homeScore INT,
	awayScore INT,
	overtime BOOLEAN,
	odds1 FLOAT,
	oddsX FLOAT,
	odds2 FLOAT,
	countryId INT,
	gameDate DATETIME NOT NULL,
	season VARCHAR(16),
	leagueId INT,
	UNIQUE (homeTeamId, awayTeamId, gameDate)
);

CREATE TABLE IF NOT EXISTS parsing (
	done BOOLEAN,
	year INT,
	gameDate DATE,
	league VARCHAR(255),
	page INT
);
