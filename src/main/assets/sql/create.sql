CREATE TABLE user (
	id TEXT PRIMARY KEY,
	server_id TEXT,
	username TEXT,
	password TEXT,
	name TEXT,
	first_name TEXT,
	surname TEXT,
	other_names TEXT,
	school TEXT,
	current_pack_id TEXT
);

CREATE TABLE project (
	id TEXT PRIMARY KEY,
	name TEXT,
	description TEXT,
	is_expired INTEGER DEFAULT 0,
	is_current INTEGER DEFAULT 0
);

CREATE TABLE pack (
	id TEXT PRIMARY KEY,
	name TEXT,
	has_images INTEGER DEFAULT 0,
	current_page INTEGER DEFAULT 0,
	eval_type TEXT,
	time_limit INTEGER,
	questions_version INTEGER,
	exams_version INTEGER,
	summaries_version INTEGER,
	questions_version_server INTEGER,
	exams_version_server INTEGER,
	summaries_version_server INTEGER
);

CREATE TABLE project_pack (
	project_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	PRIMARY KEY (project_id, pack_id)
);

CREATE TABLE user_pack (
	user_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	PRIMARY KEY (user_id, pack_id)
);

CREATE TABLE category (
	id TEXT PRIMARY KEY,
	project_id TEXT,
	name TEXT
);

CREATE TABLE subcategory (
	id TEXT PRIMARY KEY,
	category_id TEXT,
	name TEXT
);

CREATE TABLE exam (
	id TEXT PRIMARY KEY,
	project_id TEXT,
	title TEXT,
	type TEXT,
	classifications_json TEXT,
	time_limit INTEGER,
	created_date TEXT,
	last_update TEXT
);

CREATE TABLE question (
	id TEXT PRIMARY KEY,
	internal_id INTEGER,
	subcategory_id TEXT,
	appears_in_questions INTEGER DEFAULT 0,
	question TEXT,
	excerpt TEXT,
	position INTEGER,
	type TEXT,
	text TEXT,
	created_date TEXT,
	last_update TEXT,
	score INTEGER,
	resolution TEXT,
	answer_json TEXT
);

CREATE TABLE exam_question (
	exam_id TEXT NOT NULL,
	question_id TEXT NOT NULL,
	PRIMARY KEY (exam_id, question_id)
);

CREATE TABLE resource (
	id TEXT PRIMARY KEY,
	title TEXT,
	type TEXT,
	location TEXT,
	video TEXT,
	width INTEGER,
	height INTEGER,
	content TEXT,
	is_downloaded INTEGER DEFAULT 0,
	local_path TEXT,
	url TEXT
);

CREATE TABLE question_resource (
	question_id TEXT NOT NULL,
	resource_id TEXT NOT NULL,
	PRIMARY KEY (question_id, resource_id)
);

CREATE TABLE summary (
	id TEXT PRIMARY KEY,
	subcategory_id TEXT,
	title TEXT,
	content TEXT
);

CREATE TABLE summary_resource (
	summary_id TEXT NOT NULL,
	resource_id TEXT NOT NULL,
	PRIMARY KEY (summary_id, resource_id)
);

CREATE TABLE question_answer (
	user_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	question_id TEXT NOT NULL,
	subcategory_id TEXT,
	correct_answers INTEGER DEFAULT 0,
	questions_answered INTEGER DEFAULT 0,
	PRIMARY KEY (user_id, pack_id, question_id)
);

CREATE TABLE subcategory_progress (
	user_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	subcategory_id TEXT NOT NULL,
	is_to_review INTEGER DEFAULT 0,
	opened INTEGER DEFAULT 0,
	PRIMARY KEY (user_id, pack_id, subcategory_id)
);

CREATE TABLE exam_progress (
	user_id TEXT NOT NULL,
	exam_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	score INTEGER DEFAULT 0,
	open INTEGER DEFAULT 0,
	start_date INTEGER,
	time INTEGER DEFAULT 0,
	PRIMARY KEY (user_id, exam_id, pack_id)
);

CREATE TABLE exam_answer (
	user_id TEXT NOT NULL,
	exam_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	question_id TEXT NOT NULL,
	answer_json TEXT,
	is_correct INTEGER DEFAULT 0,
	is_answered INTEGER DEFAULT 0,
	is_marked_as_doubt INTEGER DEFAULT 0,
	PRIMARY KEY (user_id, exam_id, pack_id, question_id)
);

CREATE TABLE exam_history (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	pack_id TEXT,
	exam_id TEXT,
	user_id TEXT,
	score INTEGER DEFAULT 0,
	createdon INTEGER
);

CREATE TABLE exercise_history (
	id INTEGER PRIMARY KEY AUTOINCREMENT,
	user_id TEXT,
	pack_id TEXT,
	correct_answers INTEGER DEFAULT 0,
	done_answers INTEGER DEFAULT 0,
	createdon INTEGER,
	is_ended INTEGER DEFAULT 0
);

CREATE TABLE user_stat (
	user_id TEXT NOT NULL,
	pack_id TEXT NOT NULL,
	code_name TEXT NOT NULL,
	name TEXT,
	value TEXT,
	PRIMARY KEY (user_id, pack_id, code_name)
);

CREATE TABLE settings (
	key TEXT PRIMARY KEY,
	value TEXT
);

CREATE TABLE session_setting (
	setting_id INTEGER PRIMARY KEY NOT NULL,
	name TEXT,
	value TEXT,
	internal_id INTEGER,
	server_id INTEGER,
	username TEXT,
	password TEXT,
	first_name TEXT,
	surname TEXT,
	other_names TEXT,
	school TEXT
);

INSERT INTO session_setting (setting_id, name) VALUES (1, 'token');
